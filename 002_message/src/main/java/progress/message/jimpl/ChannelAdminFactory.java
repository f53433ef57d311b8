/*
 * Keeps one shared factory that loads the channel admin class by name on first use and then builds
 * new admin instances from it by reflection, either bare or already bound to a channel.
 */
package progress.message.jimpl;

import javax.jms.JMSException;

import progress.message.jclient.Channel;

class ChannelAdminFactory {
    private static ChannelAdminFactory instance;
    private static final String adminClassName = "progress.message.jimpl.channel.ChannelAdmin";
    
    static {
        ChannelAdminFactory.instance = null;
    }
    
    private Class adminClass;
    
    private ChannelAdminFactory() {
        this.adminClass = null;
    }
    
    /**
     * Lookup, access and instantiation errors reach the caller unchanged; the loaded class is
     * cached in adminClass, so later calls skip Class.forName.
     */
    ChannelAdmin newChannelAdmin() throws ClassNotFoundException, IllegalAccessException, InstantiationException, JMSException {
        if (this.adminClass == null) {
            this.adminClass = Class.forName("progress.message.jimpl.channel.ChannelAdmin");
        }
        return (ChannelAdmin) this.adminClass.newInstance();
    }
    
    ChannelAdmin newChannelAdmin(final Channel channel) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        if (this.adminClass == null) {
            this.adminClass = Class.forName("progress.message.jimpl.channel.ChannelAdmin");
        }
        final ChannelAdmin channelAdmin = (ChannelAdmin) this.adminClass.newInstance();
        // The channel is bound immediately after construction, before the admin is returned to the
        // caller.
        channelAdmin.setChannel(channel);
        return channelAdmin;
    }
    
    /**
     * The first call creates the instance and every later call returns that same object.
     */
    static ChannelAdminFactory getInstance() {
        if (ChannelAdminFactory.instance == null) {
            ChannelAdminFactory.instance = new ChannelAdminFactory();
        }
        return ChannelAdminFactory.instance;
    }
}
