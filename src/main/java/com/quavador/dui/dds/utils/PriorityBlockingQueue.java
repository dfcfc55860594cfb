/*
 * Three FIFO levels share one signal queue that holds one entry per offered item, except
 * priority-0 items after the first of an emergency phase. poll2 waits on a signal before scanning
 * levels 0 to 2 in order. A priority-0 offer switches on emergency mode and asks the provider for
 * a marker item; while the mode lasts poll2 reads only level 0, and it switches the mode off when
 * it returns the marker with level 0 empty. acknowledge and removeItem take items out later and
 * keep the signal count in step. Only offer2 is synchronized; emergencyMode is volatile so poll2
 * sees the switch.
 */
package com.quavador.dui.dds.utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 一个3级并发优先队列实现
 * <p>
 * 队列0为紧急队列，队列1为高优先级队列，队列2为普通队列。
 */

public class PriorityBlockingQueue<E> {
    private final String name = "PriorityBlockingQueue";

    /**
     * Sizes the queues array and bounds every scan; isValidLevel hard-codes 0 to 2, so both must
     * change together.
     */
    private final int levelCount = 3;

    /**
     * Java cannot create generic arrays, so a raw LinkedBlockingQueue array is used and the
     * constructor fills each slot.
     */
    private BlockingQueue<E>[] queues = new LinkedBlockingQueue[levelCount];
    /**
     * 外部传入一个事件提供者，用来在发生紧急事件时提供负责处理这些紧急事件的事件。
     */
    private EmergencyProvider<E> provider;
    /**
     * 每有一个事件入队时，发送一个信号
     * poll没有信号那么 poll函数阻塞
     */
    private BlockingQueue<Integer> signalQueue;
    /**
     * 标记上次从哪条队列poll出数据
     */
    private int lastQueue = 2;
    /**
     * 标记队列进入紧急模式
     */
    private volatile boolean emergencyMode = false;
    /**
     * 在进入紧急模式时，利用provider获得的紧急事件
     */
    private E emergencyItem = null;
    /**
     * poll2上次取出的事件，它已不在队列中
     */
    private E lastItem = null;

    /**
     * 构造函数参数为一个EmergencyProvider，如果想启用紧急优先级，则必须提供一个实现了EmergencyProvider接口的回调函数。
     * 否则，提供null。
     *
     * @param provider : 当发生紧急事件时，用于向队列中加入额外的事件
     */
    public PriorityBlockingQueue(EmergencyProvider<E> provider) {
        this.provider = provider;
        for (int i = 0; i < levelCount; i++) {
            queues[i] = new LinkedBlockingQueue<E>();
        }
        signalQueue = new LinkedBlockingQueue<Integer>();
    }

    /**
     * 判断优先级输入是否合法
     *
     * @param priority : 优先级
     * @return: true:合法 false:不合法
     */
    private boolean isValidLevel(int priority) {
        switch (priority) {
            case 0:
            case 1:
            case 2:
                return true;
            default:
                return false;
        }
    }

    /**
     * @param item     : 入队的元素
     * @param priority : 该元素在那个队列中入队，非法值按普通队列处理
     * @return : true 加入成功 false 加入失败
     */
    public synchronized boolean offer2(E item, int priority) {

        if (!isValidLevel(priority)) {
            // For example, priority 5 or -1 is queued at level 2 with a signal, like any normal
            // item.
            priority = 2;
        }

        if (priority == 0) {
            if (!emergencyMode) {
                // Only the first priority-0 offer calls the provider, so it must be non-null
                // whenever priority 0 is used; the marker is kept but not queued here, and it
                // enters level 0 later through acknowledge, removeItem or clear2 once level 0 runs
                // empty.
                emergencyItem = provider.provide();

                emergencyMode = true;
                boolean itemIsAdd = queues[0].offer(item);
                // This one signal covers the whole emergency phase; poll2 takes it back when the
                // mode ends, so the count again matches the items in levels 1 and 2.
                signalQueue.offer(new Integer(1));
                return itemIsAdd;
            }
            // 已处于紧急模式时不再发送信号
            return queues[0].offer(item);
        } else {
            boolean itemIsAdd = queues[priority].offer(item);
            signalQueue.offer(new Integer(1));
            return itemIsAdd;
        }
    }

    /**
     * 消费端从这里获取事件
     * 当在非紧急模式下：
     * * 按优先级从各队列中取出事件，并记录取出事件的队列为lastQueue，供之后的acknowledge使用
     * 当处于紧急模式下：
     * * 只从紧急队列中取出数据
     */
    @SuppressWarnings("unchecked")
    public E poll2(long timeout, TimeUnit unit) throws InterruptedException {

        E retObj = null;
        if (emergencyMode == false) {
            // 当前处于非紧急模式的情况
            // 等待信号，timeout时间到仍没有信号则不再等待
            signalQueue.poll(timeout, unit);

            // 如果此时进入了紧急模式，那么放回一个信号
            if (emergencyMode == true) {
                signalQueue.offer(new Integer(1));
            }
            // Levels are scanned from 0 up, so with items at levels 1 and 2 the level 1 item comes
            // first; after a timeout, or a bare signal() with all levels empty, nothing is found
            // and null is returned.
            for (int i = 0; i < levelCount; i++) {
                retObj = queues[i].poll();
                if (retObj != null) {
                    lastQueue = i;
                    lastItem = retObj;
                    return retObj;
                }
            }
        } else {
            // 当前处于紧急模式的情况
            retObj = queues[0].poll(timeout, unit);
            /*
             * 取出的是emergencyItem且紧急队列已空时，退出紧急模式
             */
            if (retObj != null) {
                if (emergencyItem.equals(retObj) == true
                        && queues[0].size() == 0) {
                    signalQueue.poll(); // 退出紧急模式
                    emergencyMode = false;
                }
            }

        }
        // A timed-out emergency poll stores null here as well, replacing the previously returned
        // item.
        lastItem = retObj;
        return retObj;
    }

    /**
     * 当下游系统处理完item之后调用该函数
     *
     * @param item: 拿出并被处理过的队列对象
     */
    public void acknowledge(E item) {
        // poll2 already removed the item it returned: there is nothing left to skip
        if (item == lastItem) {
            return;
        }
        if (emergencyMode == true) {
            // 处于紧急模式下
            E polled;
            // Items ahead of the match in level 0 are discarded too, and without a match level 0
            // is drained; the offer2 that follows adds the marker without a signal because the
            // mode is already on.
            do {
                polled = queues[0].poll();
            } while (polled != null && !item.equals(polled)); // 非紧急事件不会在这里被删除

            if (queues[0].size() == 0) {
                // 紧急队列已空时重新放入emergencyItem
                offer2(emergencyItem, 0);
            }

        } else {
            // 非紧急模式下
            while (signalQueue.poll() != null) {
                // Each item taken from the last-polled level uses up one signal; an empty level
                // gets back the signal just taken, and with no signals left nothing is removed.
                E polled = queues[lastQueue].poll();
                if (polled == null) {
                    signalQueue.offer(new Integer(1));
                    break;
                } else if (item.equals(polled)) {
                    break;
                }
            }
        }
    }

    /**
     * 从队列中删除指定元素
     *
     * @param item 要删除的元素
     */
    public void removeItem(E item) {
        if (emergencyMode == true) {
            // 紧急模式下删除队列0中的该元素，队列0为空时重新放入emergencyItem
            while (queues[0].remove(item)) {
            }
            if (queues[0].size() == 0) {
                offer2(emergencyItem, 0);
            }

        }
        // For levels 1 and 2, each successful remove uses up one signal; the first failed remove
        // returns its signal and moves to the next level, and with no signals nothing is removed
        // there.
        for (int i = 1; i < levelCount; i++) {
            while (signalQueue.poll() != null) {
                boolean ret = queues[i].remove(item);
                if (ret == false) {
                    signalQueue.offer(new Integer(1));
                    break;
                }
            }
        }
    }

    /**
     * 清空队列
     */
    public void clear2() {
        signalQueue.clear();
        for (int i = 0; i < levelCount; i++) {
            queues[i].clear();
        }
        // In emergency mode the emergencyItem and the signal taken back with it are put back, so
        // poll2 takes it, leaves emergency mode and delivers later normal and high items again.
        if (emergencyMode == true) {
            signalQueue.offer(new Integer(1));
            offer2(emergencyItem, 0);
        }
    }

    /**
     * 向信号队列发送一个信号
     */
    public void signal() {
        // A bare signal wakes a normal-mode poll2 waiting on the signal queue; if every level is
        // empty it then returns null.
        signalQueue.offer(new Integer(1));
    }

    /**
     * Reads each count separately without locking, so the figures may come from slightly different
     * moments.
     */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append(name).append(": ");
        sb.append("isEmergencyMode = ").append(emergencyMode).append(", ");
        sb.append("signal = ").append(signalQueue.size()).append(", ");
        sb.append("QUEUE_EMERGENCY = ").append(queues[0].size()).append(", ");
        sb.append("QUEUE_HIGH = ").append(queues[1].size()).append(", ");
        sb.append("QUEUE_NORMAL = ").append(queues[2].size());
        return sb.toString();
    }

    /**
     * 在队列进入紧急模式时，提供一个紧急事件。
     */
    public interface EmergencyProvider<E> {
        /**
         * 当队列进入紧急模式后，提供紧急信号处理事件。
         *
         * @return 生成的紧急事件
         */
        public E provide();

    }
}
