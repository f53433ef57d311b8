package progress.message.net.http.client.tunnel;

/**
 * Linked node holding one value and a reference to the next node.
 */
class ListNode2
{
  Object value;
  ListNode2 next;

  ListNode2() {}

}
