// Stand-in for the platform host that boots the executor service; as a Runnable it is also the example job.
package host;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.executor.ExecutorService;

public class ExecutorHost implements Runnable {
    private static Log log = LogFactory.getLog("host.ExecutorHost");

    /**
     * Starts the service, then sends one job message per argument TYPE=jobClass.
     */
    public static void main(String[] args) throws InterruptedException {
        ExecutorService service = new ExecutorService();
        service.start();
        Runtime.getRuntime().addShutdownHook(new Thread(service::stop));
        for (String arg : args) {
            String[] typeAndClass = arg.split("=", 2);
            JobInfo jobInfo = new JobInfo();
            jobInfo.setTaskClassName(typeAndClass[1]);
            MessageInfo message = new MessageInfo();
            message.setMessageType(MessageType.valueOf(typeAndClass[0]));
            message.setContent(SerializationUtils.toJsonString(jobInfo));
            service.getObjectFactory().getMessageSender().send(message);
        }
        Thread.currentThread().join();
    }

    @Override
    public void run() {
        log.info("Schedule***example job ran on {}", Thread.currentThread().getName());
    }
}
