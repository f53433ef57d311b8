/*
 * Blocking FIFO queue of objects. add links each new node after head, so head is the newest node
 * and tail is the next one remove returns. remove waits on the queue's monitor while tail is null.
 * A waiting-thread count, kept under a separate lock, tells add and remove whether a notify is
 * needed.
 */
package progress.message.net.http.client.tunnel;

public class SafeQueue {
  private QueueNode head=null;
  private QueueNode tail=null;
  private int waitingThreads=0;
  private Object waitLock=new Object();
  private int size=0;

  public void add(Object value){

    synchronized(this){
      QueueNode n;
      n=new QueueNode();
      n.value=value;
      n.next=null;
      size++;
      // Non-empty case: the node is appended after the newest one. Waiting consumers are woken
      // only when the queue goes from empty to non-empty.
      if (head!=null){
        head.next=n;
        head=n;
      }
      else{
        head=n;
        tail=n;
        if (getNWaitingThreads()!=0){
          this.notifyAll();
          this.notify();
        }
      }
    };

  }

  public void addToNWaitingThreads(int increment){
    synchronized(waitLock){
      waitingThreads+=increment;
    }
  }

  public int getNElements(){
    return size;
  }

  public int getNWaitingThreads(){
    synchronized(waitLock){
      return waitingThreads;
    }
  }

  public boolean  isEmpty(){
    if (tail!=null)
      return false;
    return true;
  }

  synchronized public Object remove(){
    QueueNode tmp;
    // Loops because a woken thread may find the queue emptied again; an interrupt is ignored and
    // the thread keeps waiting.
    while (tail==null){
      addToNWaitingThreads(1);
      try{
        this.wait();
      }
      catch (InterruptedException e){
      }
      addToNWaitingThreads(-1);
    }
    tmp=tail;
    tail=tail.next;
    size--;

    // Items remain, so one more waiting consumer is woken before this one returns.
    if (tail!=null){
      if (getNWaitingThreads()!=0){
        this.notify();
        try{
          Thread.sleep(1);
        }
        catch (Exception e){
        }
      }
    }
    else
      head=null;

    return tmp.value;
  }

  // the following methods is non blocking if the producer and consummer are only 2
  public Object removeNonBlocking(){
    // The count is checked first without the lock, then again under it, so the remove call inside
    // never has to wait.
    if (getNElements()==0)
      return null;
    synchronized(this){
      if (getNElements()!=0)
        return remove();
    }
    return null;
  }

}
