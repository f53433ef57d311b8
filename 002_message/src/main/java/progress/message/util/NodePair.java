/*
 * Pairs a value with a ListNode in two mutable, package-visible fields.
 */
package progress.message.util;

class NodePair {
  Object value;
  ListNode node;

  NodePair(Object value, ListNode node) {
    this.value = value;
    this.node = node;
  }
}
