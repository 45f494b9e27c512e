// Stand-in for the platform's database access: only id generation, unique and increasing in this JVM.
package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

public class DB {
    private static final AtomicLong LAST_ID = new AtomicLong(System.currentTimeMillis() * 1000);

    public static long genLongId(String table) {
        return LAST_ID.incrementAndGet();
    }
}
