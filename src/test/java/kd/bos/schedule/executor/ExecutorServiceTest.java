/*
 * Integration tests for ExecutorService against an in-process ZooKeeper server on a free port.
 * Each test sets system properties, starts a fresh service, feeds messages through its sender,
 * processMessage or ZooKeeper nodes, and checks job runs, acks, denies and the published record.
 * The Redis test also needs a Redis server on localhost:6379.
 */
package kd.bos.schedule.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mq.MessageAcker;
import kd.bos.schedule.api.ExecutorServerInfo;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.api.RouteMode;
import kd.bos.schedule.zk.ActiveKeyValueStore;
import redis.clients.jedis.Jedis;

class ExecutorServiceTest {
    /**
     * The default executor path plus the name the tests expect. Nothing here sets
     * Schedule.executorServerName, so the server name must already resolve to executor-1 in the
     * test run.
     */
    private static final String PATH = "/schedule/executor/executor-1";
    /**
     * Every property a test may set, except Schedule.zk.hosts, which stays for the whole class;
     * stopService clears them after each test so settings cannot leak between tests.
     */
    private static final String[] SETTINGS = {"Schedule.supportZk", "Schedule.deployMode", "Schedule.disableToWork", "appIds",
            "Schedule.selfCheck", "mq.type", "cluster.health", "Schedule.messageMode", "accounts"};
    private static ServerCnxnFactory zkServer;
    private static String hosts;
    /**
     * A separate client session that tests use to read and write the nodes the service uses.
     */
    private static ActiveKeyValueStore zk;
    private ExecutorService service;

    /**
     * Public with a no-arg constructor so that BizJobHandler can load it by name; the state is
     * static because every run builds a new instance.
     */
    public static class CountingJob implements Runnable {
        static final AtomicInteger runs = new AtomicInteger();
        /**
         * Volatile so the test thread sees the name written by a pool thread.
         */
        static volatile String thread;

        @Override
        public void run() {
            thread = Thread.currentThread().getName();
            runs.incrementAndGet();
        }
    }

    /**
     * Throws from run, so the handler fails and JobProcessor denies the message.
     */
    public static class FailingJob implements Runnable {
        @Override
        public void run() {
            throw new IllegalStateException("job fails");
        }
    }

    /**
     * Copy-on-write lists because ack and deny are called from pool threads while the test thread
     * reads.
     */
    static class RecordingAcker implements MessageAcker {
        final List<String> acked = new CopyOnWriteArrayList<>();
        final List<String> denied = new CopyOnWriteArrayList<>();

        @Override
        public void ack(String messageId) {
            acked.add(messageId);
        }

        @Override
        public void deny(String messageId) {
            denied.add(messageId);
        }
    }

    @BeforeAll
    static void startZooKeeper(@TempDir File dir) throws Exception {
        // Port 0 lets the system pick a free port; 100 caps client connections.
        zkServer = ServerCnxnFactory.createFactory(0, 100);
        zkServer.startup(new ZooKeeperServer(dir, dir, 2000));
        hosts = "localhost:" + zkServer.getLocalPort();
        // Set before any service starts, so ZkConfig.getHosts points every service at this server.
        System.setProperty("Schedule.zk.hosts", hosts);
        zk = new ActiveKeyValueStore(hosts);
    }

    @AfterAll
    static void stopZooKeeper() {
        zk.close();
        zkServer.shutdown();
    }

    @BeforeEach
    void resetJobs() {
        CountingJob.runs.set(0);
    }

    @AfterEach
    void stopService() {
        // Runs after every test, so each test has to have assigned service through start.
        service.stop();
        for (String setting : SETTINGS) {
            System.clearProperty(setting);
        }
    }

    private ExecutorService start() {
        service = new ExecutorService();
        service.start();
        return service;
    }

    private static MessageInfo message(MessageType type, Class<? extends Runnable> job, RouteMode routeMode, String taskId) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setTaskClassName(job.getName());
        jobInfo.setRouteMode(routeMode);
        jobInfo.setTaskId(taskId);
        MessageInfo message = new MessageInfo();
        message.setMessageType(type);
        // The MQ id is the type and job name, for example BIZJOB-CountingJob, which the acker
        // assertions match.
        message.setMessageMQId(type + "-" + job.getSimpleName());
        message.setContent(SerializationUtils.toJsonString(jobInfo));
        return message;
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 seconds in all, then asserts once more so a
     * timeout fails the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void startPublishesRecordInZooKeeperAndStopRemovesIt() throws Exception {
        // The daemon checks every second, so the 1.5 s wait below spans at least one check.
        System.setProperty("Schedule.selfCheck", "1");
        start();
        ExecutorServerInfo info = SerializationUtils.fromJsonString(zk.read(PATH), ExecutorServerInfo.class);
        assertTrue(info.isStarted());
        assertEquals("executor-1", info.getName());
        assertEquals(hosts, info.getDetail().get("electionserver"));
        service.stop();
        // stop must delete the node.
        assertNull(zk.read(PATH));
        // the stopped service's daemon must not publish again, through the next service's wrapper
        start();
        // An unchanged record after a full check period shows that only the new service wrote it.
        String record = zk.read(PATH);
        Thread.sleep(1500);
        assertEquals(record, zk.read(PATH));
    }

    @Test
    void jobSentThroughTheSenderRunsOnItsTypesPool() throws Exception {
        // Exercises the real transport: the default MQ sender publishes, and the service's
        // subscription delivers the message back.
        start().getObjectFactory().getMessageSender().send(message(MessageType.BIZJOB, CountingJob.class, null, null));
        await(() -> CountingJob.runs.get() == 1);
        // The thread name proves the job ran on the BIZJOB pool and not on the caller's thread.
        assertTrue(CountingJob.thread.startsWith("BOSSchedule-BIZJOB"));
    }

    @Test
    void classAndInstanceHandlersEachRunOnceAndAreAcked() throws Exception {
        AtomicInteger instanceRuns = new AtomicInteger();
        // Adds an instance handler for REALTIMEJOB next to the class handlers already registered
        // at start.
        start().registHandler(MessageType.REALTIMEJOB, new MessageHandler() {
            @Override
            public void setObjectFactory(ObjectFactory objectFactory) {
            }

            @Override
            public void handle(MessageInfo message) {
                instanceRuns.incrementAndGet();
            }
        });
        RecordingAcker acker = new RecordingAcker();
        service.processMessage(message(MessageType.REALTIMEJOB, CountingJob.class, null, null), acker);
        service.processMessage(message(MessageType.WorkFlowJOB, CountingJob.class, null, null), acker);
        // Each handler run acks on its own, so the three acks count handler runs across both
        // messages; CountingJob runs once in total.
        await(() -> acker.acked.size() == 3);
        assertEquals(1, CountingJob.runs.get());
        assertEquals(1, instanceRuns.get());
        assertTrue(acker.acked.contains("WorkFlowJOB-CountingJob"));
    }

    @Test
    void broadcastJobsGetTheirTaskIdBeforeTheyRun() throws Exception {
        start();
        MessageInfo sharding = message(MessageType.BROADCASTJOB, CountingJob.class, RouteMode.SHARDINGBROADCAST, "5");
        MessageInfo keeps = message(MessageType.BROADCASTJOB, CountingJob.class, RouteMode.BROADCAST, "5");
        MessageInfo missing = message(MessageType.BROADCASTJOB, CountingJob.class, RouteMode.BROADCAST, null);
        for (MessageInfo message : new MessageInfo[]{sharding, keeps, missing}) {
            // A null acker, since only task ids and runs are checked.
            service.processMessage(message, null);
        }
        // Checked right after processMessage returns, so the ids must already be set on the
        // calling thread. The tests set them only inside JobInfo, yet the assertions read the
        // message's own field: SHARDINGBROADCAST gets a replacement, BROADCAST gets a copy, and a
        // missing id is generated.
        assertNotEquals("5", sharding.getTaskId());
        assertEquals("5", keeps.getTaskId());
        assertNotNull(missing.getTaskId());
        // All three messages still run, one CountingJob each.
        await(() -> CountingJob.runs.get() == 3);
    }

    @Test
    void messagesWithNoHandlerOrAFailingJobAreDenied() throws Exception {
        // Removing the class handler leaves BIZJOB messages with no handler at all.
        start().unRegistHandler(MessageType.BIZJOB, BizJobHandler.class);
        RecordingAcker acker = new RecordingAcker();
        // No handler and no acker: nothing to record, and the call must not throw.
        service.processMessage(message(MessageType.BIZJOB, CountingJob.class, null, null), null);
        service.processMessage(message(MessageType.BIZJOB, CountingJob.class, null, null), acker);
        // Asserted without waiting, so the deny for a message with no handler happens on the
        // calling thread.
        assertEquals(List.of("BIZJOB-CountingJob"), acker.denied);
        service.processMessage(message(MessageType.REALTIMEJOB, FailingJob.class, null, null), acker);
        // The failing job is denied from its pool thread, hence the wait.
        await(() -> acker.denied.contains("REALTIMEJOB-FailingJob"));
        assertTrue(acker.acked.isEmpty());
        assertEquals(0, CountingJob.runs.get());
    }

    @Test
    void nodeThatMayNotWorkRefusesHandlers() {
        // Starting with no BIZJOB handler means a successful registration shows up as exactly one.
        start().unRegistHandler(MessageType.BIZJOB, BizJobHandler.class);
        // Each pair on its own must turn registHandler into a no-op; the property name labels any
        // failing assertion.
        String[][] refusals = {{"Schedule.deployMode", "DISABLE"}, {"Schedule.deployMode", "SCHEDULE_NODE"},
                {"Schedule.disableToWork", "true"}, {"appIds", "QING"}};
        for (String[] refusal : refusals) {
            System.setProperty(refusal[0], refusal[1]);
            service.registHandler(MessageType.BIZJOB, BizJobHandler.class);
            assertTrue(service.getMessageHandler(MessageType.BIZJOB).isEmpty(), refusal[0]);
            // Cleared each round so the refusals do not stack.
            System.clearProperty(refusal[0]);
        }
        // appIds of qing,bos must allow registration, while QING alone refuses it.
        System.setProperty("appIds", "qing,bos");
        service.registHandler(MessageType.BIZJOB, BizJobHandler.class);
        assertEquals(1, service.getMessageHandler(MessageType.BIZJOB).size());
    }

    @Test
    void redisModePublishesTheRecordInRedis() {
        // Disabling ZooKeeper support switches registration to the Redis hash named after the
        // executor path, with executor-1 as the field.
        System.setProperty("Schedule.supportZk", "false");
        try (Jedis jedis = new Jedis("localhost", 6379)) {
            // Removes any stale field so the read below can only see this start's record.
            jedis.hdel("/schedule/executor", "executor-1");
            start();
            ExecutorServerInfo info = SerializationUtils.fromJsonString(jedis.hget("/schedule/executor", "executor-1"), ExecutorServerInfo.class);
            assertTrue(info.isStarted());
            // Even in Redis mode, electionserver still carries the ZooKeeper hosts.
            assertEquals(hosts, info.getDetail().get("electionserver"));
        }
    }

    @Test
    void disabledNodeRegistersOnceItMayWork() throws Exception {
        System.setProperty("Schedule.deployMode", "DISABLE");
        System.setProperty("Schedule.selfCheck", "1");
        start();
        // Waits past one check, so the disabled daemon has already had a chance to register.
        Thread.sleep(1500);
        assertNull(zk.read(PATH));
        assertTrue(service.getMessageHandler(MessageType.BIZJOB).isEmpty());
        // Clearing the mode falls back to ALL, and the next daemon check publishes the record and
        // the handlers.
        System.clearProperty("Schedule.deployMode");
        await(() -> zk.read(PATH) != null);
        assertEquals(1, service.getMessageHandler(MessageType.BIZJOB).size());
    }

    @Test
    void backEndThreadDropsConsumersOnBadHealthAndRestoresThem() throws Exception {
        // With this mq.type value, start is expected to launch the background consumer thread that
        // the next assertion finds by name.
        System.setProperty("mq.type", "kafka");
        start();
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("BOSchedule-Executor-BackEndRegisterJobConsumer-Thread")));
        // A separate instance stepped by hand through reflection, so its checks run without
        // waiting for its thread's schedule.
        ExecutorService.BackEndRegisterConsumerRunnable backEnd = new ExecutorService.BackEndRegisterConsumerRunnable();
        // The flags start as true, meaning the consumers count as registered.
        backEnd.setRegisterRealTimeJobConsumer(true);
        backEnd.setRegisterBizJobConsumer(true);
        backEnd.setRegisterWorkflowJobConsumer(true);
        Method beginCheck = backEnd.getClass().getDeclaredMethod("beginCheck");
        beginCheck.setAccessible(true);
        // With health at ERROR, the first two checks keep the BIZJOB consumer and the third drops
        // it.
        System.setProperty("cluster.health", "ERROR");
        for (int i = 0; i < 3; i++) {
            assertTrue(backEnd.isRegisterBizJobConsumer());
            beginCheck.invoke(backEnd);
        }
        assertFalse(backEnd.isRegisterBizJobConsumer());
        // Sent while unsubscribed, so the job stays queued and does not run.
        service.getObjectFactory().getMessageSender().send(message(MessageType.BIZJOB, CountingJob.class, null, null));
        System.setProperty("cluster.health", "NORMAL");
        // Two NORMAL checks are not yet enough to resubscribe, so after 500 ms the job still has
        // not run.
        for (int i = 0; i < 2; i++) {
            beginCheck.invoke(backEnd);
        }
        Thread.sleep(500);
        assertEquals(0, CountingJob.runs.get());
        // The third NORMAL check re-registers the consumer, and the queued message is then
        // delivered and runs.
        beginCheck.invoke(backEnd);
        assertTrue(backEnd.isRegisterBizJobConsumer());
        await(() -> CountingJob.runs.get() == 1);
    }

    @Test
    void zooKeeperModeRunsBroadcastsWrittenToEachAccountsNode() throws Exception {
        // In ZooKeeper mode, broadcasts arrive through nodes rather than queues.
        System.setProperty("Schedule.messageMode", "ZooKeeper");
        // The accounts list holds an empty entry between a1 and a2; both named accounts must still
        // run their jobs.
        System.setProperty("accounts", "a1,,a2");
        // createObjectFactory returns null for a mode it does not know.
        assertNull(start().createObjectFactory("other"));
        for (String account : new String[]{"a1", "a2"}) {
            // The node path is the job root, account, bos, then the server name; writes made
            // through the test's own session fire the service's watches.
            zk.write("/schedule/job/" + account + "/bos/executor-1",
                    SerializationUtils.toJsonString(message(MessageType.BROADCASTJOB, CountingJob.class, RouteMode.BROADCAST, null)));
        }
        await(() -> CountingJob.runs.get() == 2);
    }
}
