package progress.message.zclient;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Represents a node within a Subject tree.<p>
 *
 * Subject objects may be passed to other Subject objects which defines
 * the Subject being subscribed to, published on, or both.  In order for
 * an event to be published or delivered correctly, develop a Subject
 * tree and associate a group of values (Labels) with a Subject node.<p>
 *
 * The Publish Labels define the labels which are attached to any events
 * which are published on the node.  If a Publish label is not defined
 * for a node, then the value associated with the nearest ancestor is used.
 * If no label is defined, then a null Label is applied.<p>
 *
 * The Subscribe Labels define the labels which are subscribed to on a node.
 * If a Subscribe label is not defined for a node, then the value associated
 * with the nearest ancestor is used. If no label is defined, then a null label
 * is used, resulting in all values being subscribed to by default.<p>
 *
 * The Deliver Labels define the labels by which any matching events are allowed
 * to be delivered to subscriptions on a node.  If no Deliver Labels are defined
 * for a node, then once again, the value associated with the neartest ancestor is
 * used.  Should not be a Deliver Label specified for any Node, then a null Label
 * is used.<p>
 */

public class Subject
{
   /**
    * Only the root has no parent and no name; getSubjectName leaves it out of the dotted name.
    */
   private Subject parent_;
   private String nodeName_;
   private Vector children_;
   private boolean root;
   private Label publishLabel_;
   private Label deliveryLabel_;
   private Label subscribeLabel_;




   /**
    * Construtor for the root Subject node.<p>
    *
    * The root Subject node does not have a node name associated with it.<p>
    */
   Subject()
   {
      // The root constructor is package-private, so only code in this package can start a tree.
      parent_ = null;
      nodeName_ = null;
      children_ = new Vector();
      root = true;
      publishLabel_ = null;
      deliveryLabel_ = null;
      subscribeLabel_ = null;
   }

   /**
    * Constructor for child Subject nodes.<p>
    * <p>
    * The parent node's Subject Tree is automatically modified to include the
    * child node.<p>
    *
    * @param node is the Subject node name.
    * @param parent is the parent Subject the node should be attached to.<p>
    */
   public Subject(String node, Subject parent)
   {
      parent_ = parent;
      nodeName_ = node;
      children_ = new Vector();
      root = false;
      publishLabel_ = null;
      deliveryLabel_ = null;
      subscribeLabel_ = null;
      // The node adds itself to its parent while being built, so the parent must not be null.
      // Duplicate names are not checked.
      parent_.addChild(this);
   }

   /**
    * Insert a Subject node into the list of children Subject Nodes
    * which belong to this node.<p>
    *
    * @param child which is the Subject node to add.
    */
   private synchronized void addChild(Subject child)
   {
      children_.addElement(child);
   }

   /**
    * Obtain a child Subject Node based on a nodeName. If the node name
    * specified cannot be located, then a null is returned.<p>
    *
    * This method is equivalent to searching the subject tree from the
    * current node for another Subject Node.<p>
    *
    * @param name is the Subject Node name being searched for.
    * @return the desired Subject Node or null if not found.
    */
   synchronized public Subject getChild(String name)
   {
      Enumeration walker = children_.elements();

      // This is a linear scan in insertion order. When two children share a name, the one added
      // first is returned.
      for (Subject child; walker.hasMoreElements(); )
      {
         child = (Subject)walker.nextElement();

         // A null name never matches, because equals(null) is false.
         if (child.nodeName_.equals(name))
         {
            return child;
         }
      }
      return null;
   }

   public synchronized Subject[] getChildren()
   {
      // The caller gets a new array. Children added later do not appear in it, and changing the
      // array does not change the tree.
      Subject[] kids = new Subject[children_.size()];
      Enumeration walker = children_.elements();

      for (int i = 0; walker.hasMoreElements(); i++)
      {
         kids[i] = (Subject)walker.nextElement();
      }
      return kids;
   }

   /**
    * Obtains the closet Delivery Label to the current node
    * being searched for.
    * <p>
    * If no Delivery Labels are found for any of the nodes above
    * this one, then a null Label is assigned.
    */
   public synchronized Label getDeliveryLabel()
   {
      // if delivery label is defined for this node,
      // return it.
      if (deliveryLabel_ != null)
      {
         return deliveryLabel_;
      }

      // else attempt to find a delivery label
      // for some parent
      if (parent_ == null)
      {
         // The fallback is a fresh Label on every call and is never stored on a node.
         return new Label();
      }
      else
      {
         // The lookup walks toward the root and takes each ancestor's lock while still holding
         // this node's lock.
         return parent_.getDeliveryLabel();
      }
   }

   /**
    * Return the Label explicity defined for the
    * Delivery Label for the current node.<p>
    * If no Label is specified, then a null value is returned.<p>
    */
   public synchronized Label getNodeDeliveryLabel()
   {
      // Unlike getDeliveryLabel, this does not inherit. Null means no label was set on this node.
      return deliveryLabel_;
   }


   /**
    * Accessor for the name of this node.
    */
   public String getNodeName()
   {
      return nodeName_;
   }

   /**
    * Return the Label explicity defined for the
    * Publish  Label for the current node.<p>
    * If no Label is specified, then a null value is returned.<p>
    */
   public synchronized Label getNodePublishLabel()
   {
      return publishLabel_;
   }




   /**
    * Return the Label explicity defined for the
    * Subscribe Label for the current node.<p>
    * If no Label is specified, then a null value is returned.<p>
    */
   public synchronized Label getNodeSubscribeLabel()
   {
      return subscribeLabel_;
   }

   /**
    * Accessor for the node's parent node.<p>
    *
    * If a null is returned, this node is the root node.
    */
   public Subject getParent()
   {
      return parent_;
   }

   /**
    * Obtains the closet Publish Label to the current node
    * being searched for.
    * <p>
    * If no Publish Labels are found for any of the nodes above
    * this one, then a null Label is assigned.
    */
   public synchronized Label getPublishLabel()
   {
      // if a publish label is define for us, use
      // it.
      if (publishLabel_ != null)
      {
         return publishLabel_;
      }


      // attempt to locate a publish label
      // through a parent.
      if (parent_ == null)
      {
         // no parent nodes available,
         // return nulll label
         return new Label();
      }
      else
      {
         // use search toward the root for
         // a label.
         return parent_.getPublishLabel();
      }
   }

   /**
    * Accessor for the full, dot-delimited Subject name of this node.
    */
   public String getSubjectName()
   {
      // The root's null name is skipped. For root > "a" > "b", node b gives "a.b", a direct child
      // of the root gives only its own name, and the root itself gives null.
      if (parent_ != null && parent_.root == false)
      {
         return parent_.getSubjectName() + "." + nodeName_;
      }
      else
      {
         return nodeName_;
      }
   }

   /**
    * Obtains the closet Subscribe Label to the current node
    * being searched for.
    * <p>
    * If no Subscribe Labels are found for any of the nodes above
    * this one, then a null Label is assigned.
    */
   public synchronized Label getSubscribeLabel()
   {
      // if a subcribe label is define for us, use
      // it.
      if (subscribeLabel_ != null)
      {
         return subscribeLabel_;
      }

      // attempt to locate a subcribe label
      // through a parent.
      if (parent_ == null)
      {
         // no parent nodes available,
         // return nulll label
         return new Label();
      }
      else
      {
         // use search toward the root for
         // a label.
         return parent_.getSubscribeLabel();
      }

   }

   /**
    * Accessor to set the Delivery Label for the current node.<p>
    * NOTE: the current label value will be overwritten
    *
    * @param label is the label value to set.
    */
   public synchronized void setDeliveryLabel(Label label)
   {
      // Passing null clears this node's own label, so lookups inherit from ancestors again.
      deliveryLabel_ = label;
   }

   /**
    * Accessor to set the Publish Label for the current node.<p>
    * NOTE: the current label value will be overwritten
    *
    * @param label is the label value to set.<p>
    */
   public synchronized void setPublishLabel(Label label)
   {
      publishLabel_ = label;
   }

   /**
    * Accessor to set the Subscribe Label for the current node.<p>
    * NOTE: the current label value will be overwritten
    *
    * @param label is the label value to set.<p>
    */
   public synchronized void setSubscribeLabel(Label label)
   {
      subscribeLabel_ = label;
   }
}
