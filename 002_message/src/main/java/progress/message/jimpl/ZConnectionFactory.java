/*
 * Creates zclient connections, routing them through a local-store control object when the
 * properties enable it. The constructor reads the EnableLocalStore property; a null table or a
 * missing value leaves local store off. When local store is on, the constructor loads the
 * save-and-restore manager by reflection with the properties and connection, and any failure
 * becomes a JMSException with code "-4001". createZConnection and propagateRejectionListener use
 * that control only when local store is enabled.
 */
package progress.message.jimpl;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;

import javax.jms.JMSException;

import progress.message.client.EDefaultHandlerNotSet;
import progress.message.client.EGeneralException;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidUserId;
import progress.message.client.prAccessor;
import progress.message.jclient.RejectionListener;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Principal;

public class ZConnectionFactory {

    static String saveRestoreManagerClassName =
                "progress.message.sf.SaveAndRestoreSupportManager";

    Connection connection;
    boolean localStoreEnabled;
    Hashtable properties;
     IPSControl psControl;

    public ZConnectionFactory (Connection connection, Hashtable properties)
                throws JMSException {

        this.connection = connection;
        this.properties = properties;

        if (this.properties == null) {
            localStoreEnabled = false;
        } else {
            // The value is cast to Boolean outside the try below. A non-Boolean value therefore
            // throws ClassCastException from the constructor.
            Boolean useLocalStore = (Boolean) this.properties.get("EnableLocalStore");

            if (useLocalStore == null)
                 localStoreEnabled = false;
            else
                localStoreEnabled = useLocalStore.booleanValue();
            
        }

        if (localStoreEnabled) {

            try {

                // The manager needs a constructor taking (Hashtable, jclient Connection).
                Constructor C = Class.forName(saveRestoreManagerClassName).getConstructor(
                                        new Class[] { Hashtable.class,
                                                      progress.message.jclient.Connection.class });

                // psControl is assigned only on this path and stays null otherwise, which is why
                // each use first checks localStoreEnabled.
                psControl = (IPSControl)C.newInstance(new Object[] { properties,
                                                                     connection });

            } catch (InvocationTargetException e) {
                
                // This catch comes before the general one so that the manager's own failure is
                // unwrapped. If the target is not an Exception, the cast fails and the
                // InvocationTargetException itself is wrapped.
                try {

                    throw JMSExceptionUtil.createJMSException(prAccessor.getString("LOAD_CLASS_FAILED") +
                        saveRestoreManagerClassName, Integer.toString(-4001), (Exception)e.getTargetException());

                // the target may not be an Exception
                } catch (ClassCastException ce) {
                    throw JMSExceptionUtil.createJMSException(prAccessor.getString("LOAD_CLASS_FAILED") +
                        saveRestoreManagerClassName, Integer.toString(-4001), e);
                }

            } catch (Exception ce) {
                // This covers a missing class or constructor, instantiation or access failures,
                // and a manager that is not an IPSControl.
                throw JMSExceptionUtil.createJMSException(prAccessor.getString("LOAD_CLASS_FAILED") +
                    saveRestoreManagerClassName, Integer.toString(-4001), ce);
            }
                 
        } 
    }
 
    public progress.message.zclient.Connection createZConnection(
                   String cid, Principal pal, MessageHandler mh, boolean createBroker)
         throws EGeneralException, EDefaultHandlerNotSet, EInvalidApplicationId,
                                                           EInvalidUserId {

        progress.message.zclient.Connection result = null;

        // Both conditions are needed. For example, createBroker true with local store off still
        // gets a plain zclient Connection.
        if (createBroker && localStoreEnabled) {
            result = psControl.createZConnection(cid, pal, mh);

        } else {
            result = new progress.message.zclient.Connection(cid, pal,mh);
        }

        return result;
  
    }

    boolean isLocalStoreEnabled() {
        return localStoreEnabled;
    }

    void propagateRejectionListener(RejectionListener rl) {
        if (localStoreEnabled) {
            // Without local store the listener is dropped, since there is no control object to
            // receive it.
            psControl.setRejectionListener(rl);

        }
    }
}
