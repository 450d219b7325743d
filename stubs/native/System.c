/* Stand-in for the app's native library libSystem.so: not the app's code. It only links to libcxx
 * and libv. */
