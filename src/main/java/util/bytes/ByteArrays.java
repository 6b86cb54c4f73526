package util.bytes;

/**
 * Searches in byte arrays.
 */
public final class ByteArrays {

    private ByteArrays() {
    }

    /**
     * The first position of target inside array, or -1. An empty target is found at 0.
     */
    public static int indexOf(byte[] array, byte[] target) {
        outer:
        for (int i = 0; i <= array.length - target.length; i++) {
            for (int j = 0; j < target.length; j++) {
                if (array[i + j] != target[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
