/*
 * Singly linked cell holding one queued value and its successor.
 */
package progress.message.net.http.client.tunnel;

class QueueNode
{
  Object value;
  QueueNode next;

  QueueNode() {}

}
