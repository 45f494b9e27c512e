// Stand-in for the workflow engine's job handler: it only logs the workflow job it was given.
package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.ObjectFactory;

public class WfJobHandler implements MessageHandler {
    private static Log log = LogFactory.getLog("kd.bos.workflow.engine.impl.asyncexecutor.schedule.WfJobHandler");

    @Override
    public void setObjectFactory(ObjectFactory objectFactory) {
    }

    @Override
    public void handle(MessageInfo message) {
        log.info("Schedule***workflow job {} of task {} handed to the workflow engine", message.getContent(), message.getTaskId());
    }
}
