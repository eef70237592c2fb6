import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Growable list of ints kept in an array of capacity slots, of which the first size are in use.
 * get returns 0 outside 0..size-1, which cannot be told apart from a stored 0.
 */
public class IntList {
    //=========================================================================
    //============================= Constants =================================
    //=========================================================================
    private final int defaultGrowth = 15;

    //=========================================================================
    //=========================== Instance data ===============================
    //=========================================================================
    // Variables
    private int[] items = null;
    /**
     * Replaced by the value read in readFrom.
     */
    private int growStep = defaultGrowth;
    private int size = 0;
    private int capacity = 0;

    //=========================================================================
    //=========================== Methods ====================================
    //=========================================================================
    // Default Constructor
    public IntList() {
    }

    public IntList(int initialSize) {
        setCapacity(initialSize);
    }

    // Method: set()
    // This will set the value of a particular element, or append the value
    // if the index is past the end of the list
    public void set(int value, int index) {
        // Check for negative indexes
        if (index >= 0) {
            // Make sure to add the item if we need more than have been allocated
            if (index >= size) {
                // The value is appended at position size, not at index: with size 3, set(v, 10)
                // stores v at 3.
                add(value);
            }

            // Otherwise, simply update the value
            else {
                items[index] = value;
            }
        }
    }

    // Method: get()
    // This will get the value of a particular index
    public int get(int index) {
        int value = 0;

        // Make sure the index is within the range
        if (index >= 0 && index < size) {
            value = items[index];
        }

        return value;
    }

    // Method: add()
    // Adds a new element to the end of the array
    public void add(int value) {
        // Grow the capacity if we've run out
        if (size == capacity) {
            // On a new default list, the first add allocates 15 slots. setCapacity copies nothing
            // then, so the null array is never read.
            setCapacity(capacity + growStep);
        }

        items[size] = value;
        size++;
    }

    // Method: getSize()
    // Returns the size of this array
    public int getSize() {
        return size;
    }

    // Method: truncate()
    // Truncates the list at the given size
    public void truncate(int newSize) {
        // Only shrink the list, and never below zero
        if (newSize >= 0 && newSize < size) {
            // Values past the new size stay in the array, but get no longer returns them.
            size = newSize;
        }
    }

    // Method: setCapacity()
    // Changes the size of the capacity of the items array
    public void setCapacity(int newSize) {
        // Allocate a new array the right size
        int[] temp = new int[newSize];
        // newSize must be at least size, or the copy runs past the end of temp.
        int index;

        // copy all the elements over
        for (index = 0; index < size; index++) {
            temp[index] = items[index];
        }

        // Set the capacity size
        capacity = newSize;

        // Set the elements over to the new array
        items = temp;

        // Garbage collect the old array
        System.gc();
    }

    // Method: copyTo()
    // Copy all the elements from this array to another array
    public void copyTo(IntList copy) {
        int index;

        // The target's old elements are dropped by resetting its size. Its array is reused, and
        // add grows it as needed.
        copy.size = 0;

        for (index = 0; index < this.size; index++) {
            copy.add(items[index]);
        }
    }

    // Method: addAll()
    // Allows you to add the elements of one array to another
    public void addAll(IntList other) {
        int index;

        for (index = 0; index < other.getSize(); index++) {
            add(other.get(index));
        }
    }

    // Method: indexOfMasked()
    // Searches the list of bitmasks for a value that match the bits set in the
    // mask argument
    public int indexOfMasked(int value, int mask) {
        int index;
        // Returns the first match, or -1 if none. With mask 0 every element matches, so a
        // non-empty list gives 0.
        int foundIndex = -1;

        // Search for the data
        for (index = 0; index < size && foundIndex == -1; index++) {
            // Check to see if the masked values match
            if ((items[index] & mask) == (value & mask)) {
                foundIndex = index;
            }
        }

        return foundIndex;
    }

    // Method: readFrom()
    // This reads all the elements in this list from an input stream
    public void readFrom(DataInputStream dis) throws IOException {
        // Reads capacity, size and growStep, then size ints, which is the order writeTo writes. An
        // IOException goes to the caller, and the list may be left partly filled.
        int index;

        // Find out how many items are in the list
        setCapacity(dis.readInt());
        size = dis.readInt();
        growStep = dis.readInt();

        // Now read in each element in the list
        for (index = 0; index < size; index++) {
            items[index] = dis.readInt();
        }
    }

    // Method: writeTo()
    // This writes all the elements in this list to an output stream
    public void writeTo(DataOutputStream dos) throws IOException {
        int index;

        // Write out the capacity, size and growth step of the list
        dos.writeInt(capacity);
        dos.writeInt(size);
        dos.writeInt(growStep);

        // Now write out each element in the list
        for (index = 0; index < size; index++) {
            dos.writeInt(items[index]);
        }
    }

    // Method: releaseItems
    // This releases all the elements from this array and frees them from memory
    public void releaseItems() {
        // Only the array is dropped; size and capacity keep their values.
        items = null;

        System.gc();
    }
}
