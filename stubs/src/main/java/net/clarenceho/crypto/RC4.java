/*
 * Stand-in for the RC4 class of a library that no registry here serves, written from its callers
 * in ServerController: standard RC4 whose keystream continues across calls of rc4(byte[]).
 */
package net.clarenceho.crypto;

public class RC4 {

  private final int[] state;
  private int         i;
  private int         j;

  public RC4(byte[] key) {
    this(key, 256);
  }

  /** n is the size of the state array; 256 gives standard RC4. */
  public RC4(byte[] key, int n) {
    state = new int[n];
    for (int k = 0; k < n; k++) {
      state[k] = k;
    }
    for (int k = 0, m = 0; k < n; k++) {
      m = (m + state[k] + (key[k % key.length] & 0xFF)) % n;
      swap(k, m);
    }
  }

  /** XORs the data with the next data.length bytes of the keystream. */
  public byte[] rc4(byte[] data) {
    byte[] out = new byte[data.length];
    int n = state.length;
    for (int k = 0; k < data.length; k++) {
      i = (i + 1) % n;
      j = (j + state[i]) % n;
      swap(i, j);
      out[k] = (byte) (data[k] ^ state[(state[i] + state[j]) % n]);
    }
    return out;
  }

  private void swap(int a, int b) {
    int t = state[a];
    state[a] = state[b];
    state[b] = t;
  }
}
