/*
 * Checks IntList's bounds rules, its masked search and its stream round trip; each test builds its
 * lists directly.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class IntListTest {
	@Test
	public void setAppendsPastTheEndAndGetGivesZeroOutside() {
		IntList list = new IntList();
		for (int i = 0; i < 20; i++) {
			list.add(i);
		}
		// set(value, index) with an index past the end appends, so 99 lands at index 20, not 30,
		// and the size becomes 21.
		list.set(99, 30);
		assertEquals(21, list.getSize());
		assertEquals(99, list.get(20));
		list.set(7, 3);
		assertEquals(7, list.get(3));
		assertEquals(0, list.get(21));
		assertEquals(0, list.get(-1));

		// truncate only shrinks: 25 leaves the size at 21, while 4 cuts it to 4.
		list.truncate(25);
		assertEquals(21, list.getSize());
		list.truncate(4);
		assertEquals(4, list.getSize());
		assertEquals(0, list.get(5));
	}

	@Test
	public void indexOfMaskedFindsTheFirstMatch() {
		IntList list = new IntList(4);
		list.add(0x12000001);
		list.add(0x34000002);
		list.add(0x34000003);
		// Only the masked bits are compared, so 0x34 in the top byte first matches at index 1, and
		// mask 0 matches index 0.
		assertEquals(1, list.indexOfMasked(0x340000ff, 0xff000000));
		assertEquals(-1, list.indexOfMasked(0x56000000, 0xff000000));
		assertEquals(0, list.indexOfMasked(0, 0));
	}

	@Test
	public void writtenListsReadBackWhole() throws Exception {
		IntList list = new IntList(3);
		for (int i = 0; i < 5; i++) {
			list.add(i * 11);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		list.writeTo(new DataOutputStream(bytes));

		// The element added first shows that readFrom and copyTo replace what was there: the size
		// is 5, not 6.
		IntList read = new IntList();
		read.add(1);
		read.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(5, read.getSize());
		assertEquals(44, read.get(4));

		IntList copy = new IntList();
		copy.add(9);
		read.copyTo(copy);
		assertEquals(5, copy.getSize());
		assertEquals(11, copy.get(1));
	}
}
