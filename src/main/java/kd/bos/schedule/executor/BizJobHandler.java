/*
 * Turns a message into work. It parses the JobInfo from the content, loads the named class, builds
 * it through TypesContainer and runs it on the calling thread, which is a pool thread when a
 * JobProcessor calls it. Any failure propagates out of handle.
 */
package kd.bos.schedule.executor;

import kd.bos.dataentity.TypesContainer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.ObjectFactory;

/**
 * Runs the Runnable class that the message's JobInfo names.
 */
public class BizJobHandler implements MessageHandler {
    private static Log log = LogFactory.getLog("kd.bos.schedule.executor.BizJobHandler");
    protected ObjectFactory objectFactory;

    @Override
    public void setObjectFactory(ObjectFactory objectFactory) {
        this.objectFactory = objectFactory;
    }

    @Override
    public void handle(MessageInfo message) throws Exception {
        JobInfo jobInfo = message.fetchJobInfo();
        // Logs the message's own task id, not the one inside JobInfo.
        log.info("Schedule***run job {}, taskId:{}", jobInfo.getTaskClassName(), message.getTaskId());
        // Class.forName uses this class's loader. A missing class, a class that is not Runnable
        // (ClassCastException) or a failing constructor throws out of handle, and JobProcessor
        // then denies the message.
        Runnable job = (Runnable) TypesContainer.createInstance(Class.forName(jobInfo.getTaskClassName()));
        job.run();
    }
}
