/*
 * Records, at construction, the attributes the sender queue needs to size-limit, track and reroute
 * a payload: whether it is nackable, its priority, destination key, length, tracking number,
 * expiry and async flag. Where each value comes from depends on the payload's runtime type.
 * Message objects and envelopes supply their own values, while byte arrays and any other objects
 * take them from the constructor arguments. The accessors at the end simply read these fields.
 */
package progress.message.zclient;

import progress.message.msg.IMgram;

/**
 * Wraps a payload queued by the client sender, together with its priority,
 * destination, length and tracking data.
 */
public class PayloadWrapper
{
  public Object m_payload = null;
  public boolean m_isNackable;
  public int     m_length;
  public int     m_priority;
  public long    m_trackingNum;
  public long    m_expTm;
  public String  m_dest;
  public boolean m_asyncDelivery;

  public PayloadWrapper(Object payload, int priority, long nackNum,
                        long expTm, String destinationKey, boolean asyncDelivery)
  {
    m_payload = payload;

    if (payload instanceof IMgram)
    {
      IMgram msg = ( IMgram ) payload;

      // Only message types 12 and 11 are nackable, which decides whether the sender queue tracks
      // the wrapper in its pending list.
      if (msg.getType() == 12 ||
          msg.getType() == 11)
        m_isNackable = true;
      else
        m_isNackable = false;

      m_priority = msg.getPriority();

      // For these types the destination is built from the message itself, for example routing "r"
      // and subject "s" give "r::s", empty routing gives "::s", and null routing or no sideband
      // data gives "s".
      if (msg.getType() == 2 || msg.getType() == 12 ||
          msg.getType() == 11)
      {
        String subject = null;
        subject = msg.getSubject();
        if(subject == null)
          m_dest = destinationKey;
        else
        {
          // Destination is Routing :: Subject, or just the subject
          // when there is no routing.
          String routing = null;

          SidebandData blob = msg.getSidebandData();
          if(null != blob)
            routing = blob.getRouting();
          else
            routing = null;

          if(routing == null)
            m_dest = subject;
          else if(routing.equals("") )
            m_dest = "::" + subject;
          else
            m_dest = routing + "::" + subject;

        }
        m_trackingNum = msg.getGuarenteedTrackingNum();

        // Expiry comes from the message only when its TTE is set; otherwise the argument is used.
        if (msg.isTTE())
          m_expTm = msg.getTTE();
        else
          m_expTm = expTm;
        m_asyncDelivery = asyncDelivery;
      }
      else
      {
        // Replaces the message priority read above with the caller's priority for all other
        // message types.
        m_priority     = priority;
        m_dest         = destinationKey;
        m_trackingNum  = nackNum;
        m_expTm        = expTm;
        m_asyncDelivery = asyncDelivery;
      }
      // This length is what the sender queue adds to its limiters on enqueue and subtracts on
      // dequeue.
      m_length = msg.length();
    }
    else if ( payload instanceof Envelope )
    {
      Envelope envelope = ( Envelope ) payload;
      Label label = envelope.getLabel();
      Message msg = envelope.getMessage();

      // For an envelope, only queue messages are nackable.
      if (envelope.isQueueMessage()) //Is Nackable
        m_isNackable = true;
      else
        m_isNackable = false;

      // Priority and expiry fall back to the arguments when the envelope has no label.
      if(label != null)
        m_priority = label.getPriority();
      else
        m_priority = priority;

      if ( msg != null)
      {
        //Get the destination
        String subject=null;
        subject = msg.getSubject();

        if(subject == null)
          m_dest = destinationKey;
        else
        {
          String routing = envelope.getRouting();
          if ( routing != null )
          {
            if ( routing.equals("") )
              m_dest = "::" + subject;
            else
              m_dest = routing + "::" + subject;
          }
          else
            m_dest = subject;
        }
      }
      else // if msg == null
        m_dest = destinationKey;

      m_length = envelope.length();
      m_trackingNum = envelope.getGuarTracking();
      if(label != null)
        m_expTm = label.getExpiration().getTime();
      else
        m_expTm = expTm;

      m_asyncDelivery = asyncDelivery;
    }
    else if(payload instanceof byte[])
    {
      byte [] msgAsBytes = (byte[])payload;
      // The second byte is checked against the same values, 12 and 11, so the array must hold at
      // least two bytes.
      if(msgAsBytes[1] == 12 || msgAsBytes[1] == 11 )
        m_isNackable = true;
      else
        m_isNackable = false;
      m_priority = priority;
      m_dest     = destinationKey;
      m_length   = msgAsBytes.length;
      m_trackingNum = nackNum;
      m_expTm    = expTm;
      m_asyncDelivery = asyncDelivery;
    }
    else
    {
      // Other payloads are never nackable and have length 0, so they do not change the limiter
      // totals.
      m_isNackable = false;
      m_priority = priority;
      m_dest     = destinationKey;
      m_length   = 0;
      m_trackingNum = nackNum;
      m_expTm    = expTm;
      m_asyncDelivery = asyncDelivery;
    }
  }

  public String getDestination() { return m_dest;}
  public long getExpirationTime() {return m_expTm;}
  public int getLength() { return m_length; }
  public Object getPayload() { return m_payload;}
  public int getPriority() { return m_priority;}
  public long getTrackingNum() { return m_trackingNum;}
  public boolean isAsyncDelivery(){return m_asyncDelivery;}
  public boolean isNackable() { return m_isNackable; }
}
