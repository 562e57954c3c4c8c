package com.galretix.mini.sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 全埋点任务管理线程
 */

public class CollectTaskManagerThread implements Runnable {

    // 线程池
    private ExecutorService mPool;
    // 任务管理
    private CollectTaskManager mCollectTaskManager;
    // 是否停止取任务
    private volatile boolean isStop = false;
    // 线程池线程数
    private static final int POOL_SIZE = 1;

    CollectTaskManagerThread() {
        try {
            //获取单实例对象
            mCollectTaskManager = CollectTaskManager.getInstance();
            //固定大小线程池
            mPool = Executors.newFixedThreadPool(POOL_SIZE);
        } catch (Exception e) {
            BeidouLog.printStackTrace(e);
        }
    }

    @Override
    public void run() {
        try {
            // takeTrackEventTask blocks until a task arrives. This is why stop() always adds an
            // empty task.
            while (!isStop) {
                // 阻塞获取任务并交给线程池执行
                Runnable runnable = mCollectTaskManager.takeTrackEventTask();
                mPool.execute(runnable);
            }
            Runnable runnable;
            // After stopping, drains the queued tasks without blocking. shutdown still lets tasks
            // already submitted finish.
            while ((runnable = mCollectTaskManager.pollTrackEventTask()) != null) {
                mPool.execute(runnable);
            }
            //停止线程池
            mPool.shutdown();
        } catch (Exception e) {
            BeidouLog.printStackTrace(e);
        }
    }

    void stop() {
        isStop = true;
        // Without the no-op task, take() would stay blocked on an empty queue and run() would
        // never reach shutdown.
        //增加假任务，尽快结束take()阻塞
        mCollectTaskManager.addCollectEventTask(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    boolean isStopped() {
        return this.isStop;
    }
}
