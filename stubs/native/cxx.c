/* Stand-in for the app's native library libcxx.so: not the app's code. It only links to libv. */
