/*
 * A lazily created, process-wide instance wraps one unbounded blocking queue of Runnables.
 * Producers add tasks, and a consumer either blocks on take or drains with poll until isEmpty
 * holds. If put or take is interrupted, the exception is logged and not rethrown.
 */
package com.galretix.mini.sdk;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 全埋点任务队列（单实例），由 CollectTaskManagerThread 取出执行
 */
public class CollectTaskManager {

    private static CollectTaskManager instance;

    private final LinkedBlockingQueue<Runnable> mTrackEventTasks = new LinkedBlockingQueue<>();

    private CollectTaskManager() {
    }

    /**
     * Synchronized so that threads racing on the first call cannot create two queues.
     */
    public static synchronized CollectTaskManager getInstance() {
        if (instance == null) {
            instance = new CollectTaskManager();
        }
        return instance;
    }

    /**
     * 添加任务
     */
    void addCollectEventTask(Runnable collectEvent) {
        try {
            mTrackEventTasks.put(collectEvent);
        } catch (InterruptedException e) {
            BeidouLog.printStackTrace(e);
        }
    }

    /**
     * 阻塞取任务
     */
    Runnable takeTrackEventTask() {
        try {
            return mTrackEventTasks.take();
        } catch (InterruptedException e) {
            BeidouLog.printStackTrace(e);
        }
        // Reached only when take was interrupted, so null here does not mean an empty queue;
        // callers must handle it.
        return null;
    }

    /**
     * 非阻塞取任务，队列为空返回 null
     */
    Runnable pollTrackEventTask() {
        return mTrackEventTasks.poll();
    }

    boolean isEmpty() {
        return mTrackEventTasks.isEmpty();
    }
}
