/*
 * Keeps a doubly linked list of nodes ordered by ascending key, headed by the node whose
 * insertSorted is called. The head copies the latest inserted values into its own fields, and each
 * insertion adds one to the shared static count. The head's next points at the smallest key.
 */
package unnamed;

public class SortedNode {
	public SortedNode prev = null, next = null;
	public int value, flags, key;
	public static int count = 0;

	public SortedNode() {
	}

	public SortedNode(int value, byte flags, int key) {
		this.value = value;
		this.flags = flags;
		this.key = key;
	}

	public void insertSorted(int value, byte flags, int key) {
		count++;
		this.value = value;
		this.flags = flags;
		this.key = key;

		SortedNode node = new SortedNode(value, flags, key);
		if (next == null) {
			next = node;
			return;
		}

		SortedNode current = next;
		while (current != null) {
			// Using <= places a new node before existing nodes with the same key.
			if (node.key <= current.key) {
				if (current.prev != null) {
					current.prev.next = node;
					node.prev = current.prev;
					current.prev = node;
					node.next = current;
					break;
				} else {
					current.prev = node;
					node.next = current;
					next = node;
				}
				break;
			} else {
				if (current.next == null) {
					node.prev = current;
					current.next = node;
					break;
				}
			}
			current = current.next;
		}
	}

	public void clearList() {
		SortedNode temp = null;
		while (next != null) {
			temp = next.next;
			next = temp;
		}
	}
}
