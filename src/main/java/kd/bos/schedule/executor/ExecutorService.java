/*
 * Runs the executor side of the scheduler. On start it decides whether this node may do work,
 * registers a message handler for each message type, starts the message watcher, and publishes an
 * executor server record through a ZooKeeper- or Redis-backed wrapper chosen in the constructor.
 * Incoming messages go through processMessage, which looks up the handlers for the message type
 * and submits a JobProcessor to that type's thread pool. A daemon thread retries registration if
 * the node is allowed to work later, and a background runnable re-registers MQ consumers or drops
 * them when cluster health stays bad. The startService flag shared by both threads is what stops
 * them in stop.
 */
package kd.bos.schedule.executor;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.instance.AppGroup;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.support.QueueManager;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.healthmanage.cluster.ClusterHealth;
import kd.bos.schedule.api.Executor;
import kd.bos.schedule.api.ExecutorServerInfo;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.MessageWatcher;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.api.RouteMode;
import kd.bos.schedule.api.ScheduleDeployMode;
import kd.bos.schedule.executor.redis.RedisExecutorServiceWrapper;
import kd.bos.schedule.executor.zk.ZkExecutorServiceWrapper;
import kd.bos.schedule.message.AbstractService;
import kd.bos.schedule.message.JobProcessor;
import kd.bos.schedule.message.MessageCreator;
import kd.bos.schedule.message.SchThreadPoolWrapper;
import kd.bos.schedule.message.mq.MQHelper;
import kd.bos.schedule.message.mq.MQObjectFactory;
import kd.bos.schedule.next.observable.util.SchObservableCollectData;
import kd.bos.schedule.server.ExecutorServerStatistic;
import kd.bos.schedule.server.broadcast.BroadcastJobHandler;
import kd.bos.schedule.zk.ActiveKeyValueStore;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPools;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
@ScriptDeprecated
public class ExecutorService extends AbstractService implements Executor {
    public static final String SCHEDULE_EXECUTOR_NUMOFWORKTHREAD_KEY = "Schedule.Executor.NumOfWorkThread";
    private static final String DEFAULT_APPID = "bos";
    private static Log log = LogFactory.getLog("kd.bos.schedule.executor.ExecutorService");
    /**
     * Cached reflective handle for the instance RPC address lookup. It stays null while the lookup
     * class cannot be resolved.
     */
    private static Method getInstanceHostIpPort = null;

    /**
     * Resolves the method lazily and keeps it after the first success. A failed lookup is logged
     * and returns null, so the next call tries again. Callers that invoke a null result get a
     * NullPointerException, and getExeServerInfo catches that.
     */
    private static Method getInstanceHostIpPort() {
        if (getInstanceHostIpPort != null) {
            return getInstanceHostIpPort;
        }
        try {
            Class<?> livingServiceUtilsCls = Class.forName("kd.bos.monitor.service.LivingServiceUtils");
            getInstanceHostIpPort = livingServiceUtilsCls.getMethod("getInstanceHostIpPort", String.class);
        } catch (Throwable e) {
            log.error("Schedule***ClearUpTask error", e);
        }
        return getInstanceHostIpPort;
    }

    @Deprecated
    protected Map<MessageType, List<MessageHandler>> messageHandlePool = new EnumMap<>(MessageType.class);
    @Deprecated
    protected Map<MessageType, List<Class<? extends MessageHandler>>> messageHandleClassPool = new EnumMap<>(MessageType.class);

    /**
     * At most one handler instance per message type. The first registration for a type wins and
     * later ones are ignored.
     */
    private Map<MessageType, MessageHandler> messageHandles = new EnumMap<>(MessageType.class);
    /**
     * At most one handler class per message type. getMessageHandler creates a fresh instance of
     * this class for every message.
     */
    private Map<MessageType, Class<? extends MessageHandler>> messageHandleClasss = new EnumMap<>(MessageType.class);

    protected ReentrantLock lock = new ReentrantLock();

    private static String SEPARATOR = "/";
    /**
     * Set in start, so getInstance returns null until start has run.
     */
    private static ExecutorService instance = null;

    /**
     * Static, so the last constructed ExecutorService decides which wrapper every instance uses
     * for register.
     */
    private static ExecutorServiceWrapper serviceWrapper = null;


    public static ExecutorService getInstance() {
        return instance;
    }

    /**
     * ZooKeeper support in ZkConfig selects the ZooKeeper wrapper; otherwise the Redis wrapper is
     * used.
     */
    public ExecutorService() {
        if (ZkConfig.isSupportZk()) {
            serviceWrapper = new ZkExecutorServiceWrapper(this);
        } else {
            serviceWrapper = new RedisExecutorServiceWrapper(this);
        }
        log.info("Schedule***ExecutorService create ! classname : {}", serviceWrapper.getName());
    }

    public String getName() {
        return "executor service";
    }

    /**
     * Both "ZooKeeper" and "MQ" (compared case-insensitively) produce an MQ factory bound to this
     * executor. The ZooKeeper case also logs an error first. Any other mode returns null.
     */
    protected ObjectFactory createObjectFactory(String messageMode) {
        if (messageMode.equalsIgnoreCase("ZooKeeper")) {
            log.error("Schedule***现在已经不支持消息模式为ZooKeeper!!!!!!!!");
            MQObjectFactory mqObjectFactory = new MQObjectFactory();
            mqObjectFactory.setExecutor(this);
            return mqObjectFactory;
        } else if (messageMode.equalsIgnoreCase("MQ")) {
            MQObjectFactory mqObjectFactory = new MQObjectFactory();
            mqObjectFactory.setExecutor(this);
            return mqObjectFactory;
        } else {
            return null;
        }
    }

    /**
     * 服务注册完成
     */
    private AtomicBoolean registered = new AtomicBoolean(false);
    /**
     * 是否启动服务
     */
    private AtomicBoolean startService = new AtomicBoolean(false);

    @Override
    public void start() {
        // The instance must be published before super.start and registration, because code reached
        // from there, such as MessageTimeout, goes through getInstance.
        instance = this;
        super.start();
        // Set before the daemon thread starts, because the daemon loop exits at once while this
        // flag is false.
        startService.set(true);
        // A node that is not allowed to work skips registration here. The daemon thread keeps
        // checking and registers it later if the configuration changes.
        if (startExecutorNode()) {
            registerWorkConsumer();
        }
        startDaemonThread();
    }

    /**
     * 注册作业消费者
     */
    private void registerWorkConsumer() {
        // The watcher runs under the same server name used for broadcast listener registration.
        String executorServerName = AbstractService.getRunServerName();

        log.info("Schedule***Executor server name is " + executorServerName);
        MessageWatcher mw = objectFactory.getMessageWatcher();
        mw.setRunAt(executorServerName);
        try {
            mw.start();
            register();
        } catch (Exception e) {
            log.error(e);
        }
        // Set even when the watcher start or register throws, so the daemon thread never retries
        // after a failed attempt. Only stop clears this flag.
        registered.set(true);
        this.isStart = true;
    }

    private void startDaemonThread() {
        Thread loadThread = new Thread(ThreadLifeCycleManager.wrapRunnable(() -> {
            while (startService.get()) {
                // ZkConfig.getSelfCheck is taken as seconds and converted to nanoseconds. For
                // example, 30 gives 30,000,000,000 ns between checks. It is re-read on every pass,
                // so a changed setting takes effect on the next cycle.
                long sleepTime = ZkConfig.getSelfCheck() * 1000000000L;
                LockSupport.parkNanos(sleepTime);
                // Registers only once: when the service still runs, nothing is registered yet and
                // startExecutorNode now allows work.
                if (startService.get() && !registered.get() && startExecutorNode()) {
                    registerWorkConsumer();
                }
            }
        }));

        // A daemon thread, so it does not keep the JVM alive after shutdown.
        loadThread.setDaemon(true);
        loadThread.setName("BOSSchedule-ExecutorServiceDaemo");
        loadThread.setUncaughtExceptionHandler((Thread t, Throwable e) -> {
            log.error("Schedule***executorservice.daemon thread error ", e);
        });
        loadThread.start();
    }

    /**
     * Adds one ZooKeeper broadcast listener per account and app pair, at
     * jobRoot/accountId/appId/serverName. For example, 2 accounts on a non-split instance give 2
     * listeners under app "bos". Pairs with a blank account id or app id are skipped.
     */
    private void registerBroadcastConsumer(String executorServerName) throws IOException {
        String[] appIds = null;
        // When apps are not split, every account is listened to under the single default app id.
        if (Instance.isAppSplit()) {
            appIds = Instance.getAppIds();
        } else {
            appIds = new String[]{DEFAULT_APPID};
        }

        ArrayList<String> paths = new ArrayList<>();
        List<Account> accounts = AccountUtils.getAllAccountsOfCurrentEnv();
        String serverName = ZkConfig.getExecutorServerName();
        for (Account account : accounts) {
            String accountId = account.getAccountId();
            for (String appId : appIds) {
                if (StringUtils.isNotBlank(accountId) && StringUtils.isNotBlank(appId)) {
                    String broadcastPath = ZkConfig.getJobRootPath() + SEPARATOR + accountId + SEPARATOR + appId + SEPARATOR + serverName;
                    paths.add(broadcastPath);
                    BroadcastMessageCustomer broadcastMessageCustomer = new BroadcastMessageCustomer();
                    broadcastMessageCustomer.addBroadcastListener(broadcastPath);
                }
            }
        }

        log.info("Schedule***Executor server: " + executorServerName + "注册监听：" + StringUtils.join(paths.toArray(), ","));
    }

    /**
     * Returns false, so no handlers or consumers are registered, in three cases: the deploy mode
     * is DISABLE or SCHEDULE_NODE, the system property Schedule.disableToWork is true, or the
     * instance hosts only the app "qing" and Schedule.executor.qingnode.defaultstart is not true.
     * Otherwise it returns true.
     */
    private boolean startExecutorNode() {
        if (ZkConfig.getDeployMode() == ScheduleDeployMode.DISABLE || ZkConfig.getDeployMode() == ScheduleDeployMode.SCHEDULE_NODE) {
            log.info("Schedule***当前节点不启用worker，deploymode = " + ZkConfig.getDeployMode());
            return false;
        }
        if (Boolean.getBoolean("Schedule.disableToWork")) {
            log.info("Schedule***当前节点禁用所有调度服务");
            return false;
        }
        boolean qingNodeStart = Boolean.parseBoolean(System.getProperty("Schedule.executor.qingnode.defaultstart", "false"));
        String appIds[] = Instance.getAppIds();
        // Matching is case-insensitive and applies only when "qing" is the sole app id. A node
        // that hosts "qing" with other apps still works.
        if (!qingNodeStart && appIds != null && appIds.length == 1 && "qing".equalsIgnoreCase(appIds[0])) {
            log.info("Schedule***轻分析节点默认不启用调度");
            return false;
        }
        return true;
    }

    @Override
    public void stop() {
        // Clearing this flag ends both the daemon loop and the backend consumer runnable, which
        // share this same AtomicBoolean.
        startService.set(false);
        if (registered.get()) {
            objectFactory.getMessageWatcher().stop();
            // Removes this server's node under the executor server path, so it is no longer listed
            // as an executor.
            zkStore.delete(ZkConfig.getExecutorServerPath() + "/" + ZkConfig.getExecutorServerName());
            registered.set(false);
        }
        super.stop();
    }

    /**
     * Each handler is registered in its own try block, so one failure does not stop the rest.
     * Failure messages are collected and end up in the published server record.
     */
    private void register() {
        List<String> expMessages = new ArrayList<>(8);
        BackEndRegisterConsumerRunnable backEndRegisterJobConsumerRunable = new BackEndRegisterConsumerRunnable();
        boolean isRegisteredConsumer = false;
        try {
            registHandler(MessageType.REALTIMEJOB, BizJobHandler.class);
            // Only the realtime, biz and workflow registrations count toward starting the backend
            // consumer thread. Broadcast registration does not.
            isRegisteredConsumer = true;
            backEndRegisterJobConsumerRunable.setRegisterRealTimeJobConsumer(true);
        } catch (Throwable t) {
            expMessages.add(t.getMessage());
            log.error("Schedule***Executor regiestExp 启动失败", t);
        }
        try {
            registHandler(MessageType.BIZJOB, BizJobHandler.class);
            isRegisteredConsumer = true;
            backEndRegisterJobConsumerRunable.setRegisterBizJobConsumer(true);
        } catch (Throwable t) {
            expMessages.add(t.getMessage());
            log.error("Schedule***Executor regiestExp 启动失败", t);
        }
        try {
            // The broadcast handler is always registered. The per-account ZooKeeper listeners are
            // added only when the message mode is "ZooKeeper".
            registHandler(MessageType.BROADCASTJOB, BroadcastJobHandler.class);
            if ("ZooKeeper".equalsIgnoreCase(ZkConfig.getMessageMode())) {
                registerBroadcastConsumer(AbstractService.getRunServerName());
            }
        } catch (Throwable t) {
            expMessages.add(t.getMessage());
            log.error("Schedule***Executor regiestExp 启动失败", t);
        }
        try {
            // The workflow handler is loaded by name. When that class is absent, the failure is
            // recorded like any other registration error.
            Class<MessageHandler> jobHandlerClazz = (Class<MessageHandler>) Class.forName("kd.bos.workflow.engine.impl.asyncexecutor.schedule.WfJobHandler");
            MessageHandler handler = jobHandlerClazz.newInstance();
            registHandler(MessageType.WorkFlowJOB, handler);
            isRegisteredConsumer = true;
            backEndRegisterJobConsumerRunable.setRegisterWorkflowJobConsumer(true);
        } catch (Throwable t) {
            expMessages.add(t.getMessage());
            log.error("Schedule***Executor regiestExp 启动失败", t);
        }

        if (isRegisteredConsumer) {
            String mqType = QueueManager.getMQType("demo");
            // The backend re-registration thread starts only when QueueManager reports a queue
            // type that is neither null nor "fakemq".
            if (mqType != null && !"fakemq".equals(mqType)) {
                // Hands over the service's own flag, so that stop also ends the backend loop.
                backEndRegisterJobConsumerRunable.setStartService(this.startService);
                ThreadPools.executeOnce("BOSchedule-Executor-BackEndRegisterJobConsumer-Thread", backEndRegisterJobConsumerRunable);
            }

        }

        // The record is published even when some handlers failed; it is then marked as not
        // started.
        ExecutorServerInfo executorServerInfo = getExeServerInfo(expMessages).toExecutorServerInfo();
        serviceWrapper.register(executorServerInfo);
        log.info("Schedule***executor Server [{}] register is successful!", serviceWrapper.getName());
    }

    /**
     * Builds the record other nodes see for this executor: a random UUID id, the server name, the
     * start time, and a detail map with host, instance, RPC address, apps, election hosts, app
     * group and accepted message types.
     */
    private ExecutorServerStatistic getExeServerInfo(List<String> expMessages) {
        String serverName = ZkConfig.getExecutorServerName();
        ExecutorServerStatistic exeServerInfo = new ExecutorServerStatistic();
        exeServerInfo.setId(UUID.randomUUID().toString());
        exeServerInfo.setName(serverName);
        exeServerInfo.setStartTime(System.currentTimeMillis());
        Map<String, String> detail = new HashMap<>();
        String[] appIds = Instance.getAppIds();
        detail.put("host", ZkConfig.getHostIpAddress());
        detail.put("instanceid", Instance.getInstanceId());
        try {
            // If reflection fails for any reason, including a null cached method, the catch block
            // uses the host IP as rpcIpPort. An empty result leaves rpcIpPort out of the map.
            String masterRpcIpPort = (String) getInstanceHostIpPort().invoke(null, Instance.getInstanceId());
            if (!StringUtils.isEmpty(masterRpcIpPort)) {
                detail.put("rpcIpPort", masterRpcIpPort);
            }
        } catch (Throwable t) {
            log.warn("Schedule***getInstanceHostIpPort error", t);
            detail.put("rpcIpPort", ZkConfig.getHostIpAddress());
        }
        // A null app id array is stored as an empty JSON list, so "appids" is always present.
        if (appIds == null) {
            detail.put("appids", SerializationUtils.toJsonString(Collections.EMPTY_LIST));
        } else {
            detail.put("appids", SerializationUtils.toJsonString(Arrays.asList(appIds)));
        }
        detail.put("appsplit", String.valueOf(Instance.isAppSplit()));
        detail.put("electionserver", ZkConfig.getHosts());
        detail.put("curAppGroup", AppGroup.getCurAppGroup());
        detail.put("AccessJobMsgType", SerializationUtils.toJsonString(ZkConfig.getAccessJobMsgType()));
        if (!expMessages.isEmpty()) {
            exeServerInfo.setStarted(false);
            // The list is wrapped once more before conversion. For example, the errors a and b are
            // stored as "[[a, b]]".
            detail.put("exception", String.valueOf(Collections.singletonList(expMessages)));
        }
        exeServerInfo.setDetail(detail);
        return exeServerInfo;
    }

    /**
     * Serialized by the service lock, so concurrent registrations do not start a watcher or create
     * a pool for the same type at the same time. Types not listed in ZkConfig.getAccessJobMsgType
     * only log a warning and get no consumer.
     */
    private void prepareToCustomerMessage(MessageType messageType) {
        try {
            this.lock.lock();
            log.info("Schedule***开始注册消费");
            if (ZkConfig.getAccessJobMsgType().contains(messageType)) {
                log.info("Schedule***创建消息类型：" + messageType.name() + "的消费者和对应的线程池");
                this.objectFactory.getMessageWatcher().startToWatchMessage(messageType);
                // Called here so the thread pool for this type exists before messages arrive.
                getThreadPool(messageType);
            } else {
                log.warn("Schedule***配置中不支持这种类型的消息,请检查");
            }
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Does nothing on a node that startExecutorNode rejects. The object factory is set on the
     * handler even when a handler for the type already exists and this one is ignored.
     */
    public void registHandler(MessageType messageType, MessageHandler handler) {
        log.info("Schedule***handler在执行中注册：" + handler.getClass().getSimpleName());
        if (!startExecutorNode()) {
            log.info("Schedule***当前节点不启用调度，禁止注册handler");
            return;
        }
        handler.setObjectFactory(objectFactory);
        if (!this.messageHandles.containsKey(messageType)) {
            this.messageHandles.put(messageType, handler);
            prepareToCustomerMessage(messageType);
        }
    }

    /**
     * Removes by type alone, whatever handler is passed.
     */
    public void unRegistHandler(MessageType messageType, MessageHandler handler) {
        this.messageHandles.remove(messageType);
    }

    public void registHandler(MessageType messageType, Class<? extends MessageHandler> handlerClass) {
        log.info("Schedule***handler在执行中注册：" + handlerClass.getSimpleName());
        if (!startExecutorNode()) {
            log.info("Schedule***当前节点不启用调度，禁止注册handler");
            return;
        }
        if (!this.messageHandleClasss.containsKey(messageType)) {
            this.messageHandleClasss.put(messageType, handlerClass);
            prepareToCustomerMessage(messageType);
        }
    }

    public void unRegistHandler(MessageType messageType, Class<? extends MessageHandler> handlerClass) {
        this.messageHandleClasss.remove(messageType);
    }

    /**
     * Returns a new list holding up to two handlers: first a fresh instance of the registered
     * class, then the registered instance. A failed instantiation is logged and left out, which
     * can leave the list empty.
     */
    public List<MessageHandler> getMessageHandler(MessageType messageType) {
        List<MessageHandler> handlerList = new ArrayList<>();
        Class<? extends MessageHandler> cls = this.messageHandleClasss.get(messageType);
        if (cls != null) {
            try {
                handlerList.add(TypesContainer.createInstance(cls));
            } catch (Exception e) {
                log.error(e);
            }
        }
        if (this.messageHandles.get(messageType) != null) {
            handlerList.add(this.messageHandles.get(messageType));
        }
        return handlerList;
    }

    @Override
    public void processMessage(MessageInfo message, MessageAcker acker) {
        List<MessageHandler> messageHandlers = getMessageHandler(message.getMessageType());
        // With no handler, the message is denied through the acker and observability data is
        // collected. With a null acker, the method only logs and returns.
        if (messageHandlers.isEmpty()) {
            log.error("Schedule***没有注册对应的handler,无法处理这个类型的消息:{}", message);
            if (acker != null) {
                acker.deny(message.getMessageMQId());
                SchObservableCollectData.collectData(message.getTenantId(), message.getAccountId(), "Client", "haveNoMessageHandlers", message);
            }
            return;
        }
        for (MessageHandler handler : messageHandlers) {
            JobProcessor jobProc = new JobProcessor();
            jobProc.setObjectFactory(getObjectFactory());
            jobProc.setHandler(handler);
            jobProc.setMessage(message);
            jobProc.setAcker(acker);
            // Broadcast messages get their task id before they are submitted to the pool.
            if (message.getMessageType() == MessageType.BROADCASTJOB) {
                message.setTaskId(genenateTaskId(message.fetchJobInfo()));
            }
            // Each message type has its own thread pool, created on demand by getThreadPool.
            SchThreadPoolWrapper executorPool = getThreadPool(message.getMessageType());
            executorPool.execute(jobProc);
        }
    }

    /**
     * Builds a TIMEOUT status message for the given message, addressed to this executor's server
     * name, and sends it through the singleton's message sender.
     */
    private void MessageTimeout(MessageInfo message) {
        MessageInfo messageTimeout = MessageCreator.createStatusMessage(message, "TIMEOUT", null);
        messageTimeout.setTarget(ZkConfig.getExecutorServerName());
        ExecutorService.getInstance().getObjectFactory().getMessageSender().send(messageTimeout);
    }

    /**
     * Sharding-broadcast jobs always get a new id from DB.genLongId on table T_SCH_TASK. Other
     * jobs get one only when their task id is null. The id is written back into the JobInfo. For
     * example, a non-broadcast job with task id "5" keeps "5".
     */
    private String genenateTaskId(JobInfo jobInfo) {
        boolean isBroadcast = jobInfo.getRouteMode() == RouteMode.SHARDINGBROADCAST;
        if ((jobInfo.getTaskId() == null && !isBroadcast) || isBroadcast) {
            jobInfo.setTaskId(String.valueOf(DB.genLongId("T_SCH_TASK")));
        }
        return jobInfo.getTaskId();
    }

    /**
     * 提供zkStore的句柄
     */
    public ActiveKeyValueStore getStore() {
        return zkStore;
    }

    /**
     * Runs every 3 minutes while startService is true. It either re-registers missing MQ job
     * consumers, or, when the server status check is on, switches consumers on or off after three
     * identical health readings in a row.
     */
    static class BackEndRegisterConsumerRunnable implements Runnable {
        //是否启动服务
        private AtomicBoolean startService = new AtomicBoolean(false);
        //检查节点状态连续出现同一种状态的次数
        private int sameStatusCount = 0;
        //上一次检测的节点状态是否正常
        private boolean previoutStatus = true;
        //是否注册成功
        boolean registerRealTimeJobConsumer = false;
        boolean registerBizJobConsumer = false;
        boolean registerWorkflowJobConsumer = false;
        //节点健康状态
        boolean nodeHealth = true;

        public AtomicBoolean getStartService() {
            return startService;
        }

        public void setStartService(AtomicBoolean startService) {
            this.startService = startService;
        }

        public boolean isRegisterRealTimeJobConsumer() {
            return registerRealTimeJobConsumer;
        }

        public void setRegisterRealTimeJobConsumer(boolean registerRealTimeJobConsumer) {
            this.registerRealTimeJobConsumer = registerRealTimeJobConsumer;
        }

        public boolean isRegisterBizJobConsumer() {
            return registerBizJobConsumer;
        }

        public void setRegisterBizJobConsumer(boolean registerBizJobConsumer) {
            this.registerBizJobConsumer = registerBizJobConsumer;
        }

        public boolean isRegisterWorkflowJobConsumer() {
            return registerWorkflowJobConsumer;
        }

        public void setRegisterWorkflowJobConsumer(boolean registerWorkflowJobConsumer) {
            this.registerWorkflowJobConsumer = registerWorkflowJobConsumer;
        }

        @Override
        public void run() {
            log.info("Schedule***Executor backend thread start,startFlag:{}", startService.get());
            while (startService.get()) {
                try {
                    //3分钟执行一次
                    Thread.sleep(3 * 60 * 1000);
                    // Any other value than the exact string "true" skips health checks and only
                    // retries registrations that are missing.
                    String checkServerStatusStr = ZkConfig.isCheckServerStatusStr();
                    if ("true".equals(checkServerStatusStr)) {
                        beginCheck();
                    } else {
                        reRegisterJobConsumer();
                    }
                } catch (Throwable t) {
                    log.error("Schedule***Executor backend thread error", t);
                }
            }
            log.info("Schedule***Executor backend thread stop");
        }

        /**
         * Example with the previous reading healthy: unhealthy readings give counts 1, 2, 3. At 3
         * the count resets, nodeHealth becomes false and the consumers are unregistered. A healthy
         * reading in between resets the streak to 1.
         */
        private void beginCheck() {
            boolean currentStatus = isHealth();
            //节点状态检测不通过的情况下需要连续3次不通过时，才能注销消费者，消费者注销后需要连续3次检查通过，才能注册消费者
            if (this.previoutStatus == currentStatus) {
                sameStatusCount++;
                if (sameStatusCount == 3) {
                    sameStatusCount = 0;
                    nodeHealth = currentStatus;
                    if (nodeHealth) {
                        reRegisterJobConsumer();
                    } else if (!nodeHealth) {
                        unRegisterJobConsumer();
                    }
                }
            } else {
                sameStatusCount = 1;
            }
            previoutStatus = currentStatus;
        }

        private boolean isHealth() {
            int healthLevel = ClusterHealth.getHealth(Instance.getInstanceId());
            // Only the ERROR and OVERLOAD levels count as unhealthy. Every other level, including
            // unknown ones, counts as healthy.
            if (HealthLevel.ERROR.getLevel() == healthLevel || HealthLevel.OVERLOAD.getLevel() == healthLevel) {
                return false;
            }
            return true;
        }

        /**
         * Only types whose flag is false are retried. A failed attempt leaves the flag false, so
         * the next cycle tries again.
         */
        private void reRegisterJobConsumer() {
            if (!registerBizJobConsumer) {
                registerBizJobConsumer = MQHelper.reRegisterJobConsumer(MessageType.BIZJOB);
            }
            if (!registerRealTimeJobConsumer) {
                registerRealTimeJobConsumer = MQHelper.reRegisterJobConsumer(MessageType.REALTIMEJOB);
            }
            if (!registerWorkflowJobConsumer) {
                registerWorkflowJobConsumer = MQHelper.reRegisterJobConsumer(MessageType.WorkFlowJOB);
            }
        }

        private void unRegisterJobConsumer() {
            if (registerBizJobConsumer) {
                // A flag is cleared only when the unregister call reports success. A failed
                // unregister keeps the consumer marked as registered.
                registerBizJobConsumer = !MQHelper.unRegisterJobConsumer(MessageType.BIZJOB);
            }
            if (registerRealTimeJobConsumer) {
                registerRealTimeJobConsumer = !MQHelper.unRegisterJobConsumer(MessageType.REALTIMEJOB);
            }
            if (registerWorkflowJobConsumer) {
                registerWorkflowJobConsumer = !MQHelper.unRegisterJobConsumer(MessageType.WorkFlowJOB);
            }
        }
    }
}
