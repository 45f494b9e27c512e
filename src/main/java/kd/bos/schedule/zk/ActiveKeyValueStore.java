package kd.bos.schedule.zk;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.zookeeper.AddWatchMode;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher.Event.EventType;
import org.apache.zookeeper.Watcher.Event.KeeperState;
import org.apache.zookeeper.ZooDefs.Ids;
import org.apache.zookeeper.ZooKeeper;

/**
 * A ZooKeeper session holding text values at paths.
 */
public class ActiveKeyValueStore {
    private static final int SESSION_TIMEOUT = 30000;
    private final ZooKeeper zk;

    /**
     * Connects to hosts and waits up to the session timeout for the session to be up.
     */
    public ActiveKeyValueStore(String hosts) {
        CountDownLatch connected = new CountDownLatch(1);
        try {
            zk = new ZooKeeper(hosts, SESSION_TIMEOUT, event -> {
                if (event.getState() == KeeperState.SyncConnected) {
                    connected.countDown();
                }
            });
            connected.await(SESSION_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets the value at path, creating the node and its missing parents.
     */
    public void write(String path, String value) {
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        try {
            for (int i = path.indexOf('/', 1); i > 0; i = path.indexOf('/', i + 1)) {
                create(path.substring(0, i), null);
            }
            if (!create(path, data)) {
                zk.setData(path, data, -1);
            }
        } catch (KeeperException | InterruptedException e) {
            throw new IllegalStateException("Schedule***zk write " + path + " error", e);
        }
    }

    private boolean create(String path, byte[] data) throws KeeperException, InterruptedException {
        try {
            zk.create(path, data, Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            return true;
        } catch (KeeperException.NodeExistsException e) {
            return false;
        }
    }

    /**
     * The value at path, or null when there is no such node.
     */
    public String read(String path) {
        try {
            return new String(zk.getData(path, false, null), StandardCharsets.UTF_8);
        } catch (KeeperException.NoNodeException e) {
            return null;
        } catch (KeeperException | InterruptedException e) {
            throw new IllegalStateException("Schedule***zk read " + path + " error", e);
        }
    }

    /**
     * Deletes the node at path; a missing node is no error.
     */
    public void delete(String path) {
        try {
            zk.delete(path, -1);
        } catch (KeeperException.NoNodeException e) {
            // already gone
        } catch (KeeperException | InterruptedException e) {
            throw new IllegalStateException("Schedule***zk delete " + path + " error", e);
        }
    }

    /**
     * Hands each value written at path, from now until close, to the listener.
     */
    public void watch(String path, Consumer<String> listener) {
        try {
            zk.addWatch(path, event -> {
                if (event.getType() == EventType.NodeCreated || event.getType() == EventType.NodeDataChanged) {
                    listener.accept(read(path));
                }
            }, AddWatchMode.PERSISTENT);
        } catch (KeeperException | InterruptedException e) {
            throw new IllegalStateException("Schedule***zk watch " + path + " error", e);
        }
    }

    public void close() {
        try {
            zk.close();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
