/*
 * Represents one native library, either as a path to a file or as an APK entry stream plus a
 * target directory, and loads it with System.load. load walks the fallback chain set by
 * setFallback, starting from this library, and stops at the first copy that loads. An APK copy is
 * first written out by extract under the file name of the library that holds the chain.
 * getLinkages parses the ELF dynamic section of a file library once and caches the DT_NEEDED
 * names; an APK copy always reports none.
 */
package com.drarovex;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * One native library: a file on disk, or a copy held in the APK that is written out when it is
 * needed. Each library can carry a fallback copy, tried when it fails to load.
 */
public class Library {
    private static final String TAG = "Library";

    /**
     * ELF program header and dynamic entry type values that readNeeded matches.
     */
    private static final int PT_LOAD = 1;
    private static final int PT_DYNAMIC = 2;
    private static final int DT_NEEDED = 1;
    private static final int DT_STRTAB = 5;

    private final String mPath;
    /**
     * Null for a file library; otherwise the source that extract copies from, read to its end.
     */
    private final InputStream mStream;
    private final String mAbi;
    private Library mFallback;
    /**
     * Cached result of getLinkages, null until its first call.
     */
    private String[] mLinkages;
    /**
     * Set on the library that load was called on, even when a fallback was the copy that loaded,
     * so a second call returns at once.
     */
    private boolean mLoaded;

    private Library(String path, InputStream stream, String abi) {
        mPath = path;
        mStream = stream;
        mAbi = abi;
    }

    /** The library file at path, or null when there is none. */
    public static Library get(String path, String abi) {
        return new File(path).isFile() ? new Library(path, null, abi) : null;
    }

    /** A copy held in the APK; it is written out into the directory dir when it is loaded. */
    public static Library get(String dir, InputStream stream, String abi) {
        return new Library(dir, stream, abi);
    }

    public String getName() {
        // For an APK copy mPath is the target directory, so this gives that directory's name, not
        // a library file name.
        return new File(mPath).getName();
    }

    public void setFallback(Library fallback) {
        mFallback = fallback;
    }

    /** Loads this library once, or else the first of its fallbacks that loads. */
    public void load() throws IOException {
        if (mLoaded) {
            return;
        }
        for (Library library = this; library != null; library = library.mFallback) {
            try {
                // The name comes from this library, not from the fallback, so each APK copy is
                // written into its own directory under this library's file name.
                System.load(library.extract(getName()));
                mLoaded = true;
                return;
            } catch (UnsatisfiedLinkError | IOException e) {
                // A failed copy is logged and the next fallback is tried; load throws only once
                // the chain runs out.
                Log.w(TAG, "Unable to load " + library.mPath + " (" + library.mAbi + ")", e);
            }
        }
        throw new IOException("Unable to load " + mPath + " or any of its fallbacks");
    }

    /** The file to load: this one, or the APK copy written out under name. */
    private String extract(String name) throws IOException {
        if (mStream == null) {
            return mPath;
        }
        File file = new File(mPath, name);
        // The result of mkdirs is ignored, so a directory that cannot be made shows up only when
        // FileOutputStream fails to open the file.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = mStream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file.getAbsolutePath();
    }

    /** The names of the libraries this one needs (ELF DT_NEEDED), e.g. "libv.so". */
    public String[] getLinkages() throws IOException {
        if (mLinkages == null) {
            // Only file libraries are parsed; an APK copy, not yet on disk, gets an empty array.
            mLinkages = mStream == null ? readNeeded() : new String[0];
        }
        return mLinkages;
    }

    private String[] readNeeded() throws IOException {
        ArrayList<String> needed = new ArrayList<String>();
        try (RandomAccessFile file = new RandomAccessFile(mPath, "r")) {
            ByteBuffer elf = file.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            // The magic bytes 7f 'E' 'L' 'F' are checked while the buffer still has its default
            // big-endian order, so they read as 0x7f454c46 whatever the file's own byte order. A
            // file shorter than a 64-bit header or without the magic needs nothing.
            if (elf.limit() < 64 || elf.getInt(0) != 0x7f454c46) {
                return new String[0];
            }
            // e_ident byte 4 is 2 for 64-bit files and byte 5 is 1 for little-endian; every field
            // from here on is read in that order.
            boolean is64 = elf.get(4) == 2;
            elf.order(elf.get(5) == 1 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
            // The program header table's offset, entry size and count sit at different places in
            // the two header layouts, e.g. 28, 42 and 44 in a 32-bit file.
            long phoff = word(elf, is64, 32, 28);
            int phentsize = elf.getShort(is64 ? 54 : 42) & 0xffff;
            int phnum = elf.getShort(is64 ? 56 : 44) & 0xffff;
            long dynamic = -1;
            ArrayList<long[]> loads = new ArrayList<long[]>();
            for (int i = 0; i < phnum; i++) {
                // Entry i starts at phoff + i * phentsize; for the 32-bit file that
                // RuntimeManagerTest builds, that is 52 and then 84.
                int ph = (int) (phoff + (long) i * phentsize);
                int type = elf.getInt(ph);
                long offset = word(elf, is64, ph + 8, ph + 4);
                long vaddr = word(elf, is64, ph + 16, ph + 8);
                long filesz = word(elf, is64, ph + 32, ph + 16);
                if (type == PT_DYNAMIC) {
                    // Only the file offset of the dynamic segment is kept; if several such headers
                    // exist, the last one wins.
                    dynamic = offset;
                } else if (type == PT_LOAD) {
                    loads.add(new long[]{vaddr, offset, filesz});
                }
            }
            if (dynamic < 0) {
                return new String[0];
            }
            long strtab = 0;
            ArrayList<Long> offsets = new ArrayList<Long>();
            int entsize = is64 ? 16 : 8;
            // Reads tag and value pairs until the DT_NULL entry with tag 0, skipping tags other
            // than DT_NEEDED and DT_STRTAB.
            for (int d = (int) dynamic; ; d += entsize) {
                long tag = word(elf, is64, d, d);
                long val = word(elf, is64, d + 8, d + 4);
                if (tag == 0) {
                    break;
                } else if (tag == DT_NEEDED) {
                    // DT_NEEDED values are offsets into the string table, whose address may appear
                    // later in the section, so they are resolved only after the loop.
                    offsets.add(val);
                } else if (tag == DT_STRTAB) {
                    strtab = val;
                }
            }
            // DT_STRTAB is a virtual address: find the file offset of the segment that maps it.
            for (long[] load : loads) {
                if (strtab >= load[0] && strtab < load[0] + load[2]) {
                    // E.g. a DT_STRTAB of 0x1000 + 148 inside a PT_LOAD with vaddr 0x1000, offset
                    // 0 and 256 bytes gives file offset 148. If no load segment covers the
                    // address, the value is used unchanged.
                    strtab = strtab - load[0] + load[1];
                    break;
                }
            }
            for (long offset : offsets) {
                // Each name runs from its offset in the string table up to the next NUL byte; with
                // the table at 148, "libfoo.so" at offset 1 spans bytes 149 to 157.
                int start = (int) (strtab + offset);
                int end = start;
                while (elf.get(end) != 0) {
                    end++;
                }
                byte[] name = new byte[end - start];
                elf.position(start);
                elf.get(name);
                needed.add(new String(name, "UTF-8"));
            }
        }
        return needed.toArray(new String[0]);
    }

    /** An address-sized ELF field: 8 bytes at offset64 (64 bit) or 4 at offset32 (32 bit). */
    private static long word(ByteBuffer elf, boolean is64, int offset64, int offset32) {
        // 32-bit fields are read as unsigned, so 0xffffffff gives 4294967295 rather than -1.
        return is64 ? elf.getLong(offset64) : elf.getInt(offset32) & 0xffffffffL;
    }
}
