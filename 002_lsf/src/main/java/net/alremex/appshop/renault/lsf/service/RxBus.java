package net.alremex.appshop.renault.lsf.service;

import com.google.inject.Singleton;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.alremex.appshop.renault.lsf.actions.AppAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Subscription;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * Rx bus used to manage events
 * Different event flows are used for different types of actions
 */
@Singleton
public class RxBus {

    //LOG
    private static final Logger LOG = LoggerFactory.getLogger(RxBus.class);

    /**
     * Event bus for computation thread (from JavaFX point of view)
     */
    private final Subject<Object, Object> busComputation = new SerializedSubject<>(PublishSubject.create());

    /**
     * Event bus for UI thread (JavaFX)
     */
    private final Subject<Object, Object> busUI = new SerializedSubject<>(PublishSubject.create());

    /**
     * Event bus dedicated to the background thread
     */
    private final Subject<Object, Object> busBackground = new SerializedSubject<>(PublishSubject.create());

    private ExecutorService executorServiceComputation = Executors.newFixedThreadPool(1);

    private ExecutorService executorServiceUI = Executors.newFixedThreadPool(1);

    private ExecutorService executorServiceBackground = Executors.newFixedThreadPool(1);

    /**
     * Send a new event to the different flows
     * @param event
     */
    public void send(Object event) {
        LOG.info("Receive new event {}", event);

        // Dispatch AppAction base on their type in specific bus
        if (event instanceof AppAction) {
            if (((AppAction) event).getType().equals(AppAction.AppActionEnum.CHANGE_PAGE.toString()) ||
                ((AppAction) event).getType().equals(AppAction.AppActionEnum.STOP_APPLICATION.toString())) {

                executorServiceUI.execute(() -> busUI.onNext(event));
                return;
            } else if (((AppAction) event).getType().equals(AppAction.AppActionEnum.CHECK_INTERNET_CONNECTION.toString()) ||
                ((AppAction) event).getType().equals(AppAction.AppActionEnum.CHECK_UPDATES.toString()) ||
                ((AppAction) event).getType().equals(AppAction.AppActionEnum.CLEAN_LOCAL_CACHE.toString()) ||
                ((AppAction) event).getType().equals(AppAction.AppActionEnum.UPDATE_LOCAL_CACHE_STATUS.toString())) {
                // Background service
                executorServiceBackground.execute(() -> busBackground.onNext(event));
                return;
            }
        }

        // Else computation
        executorServiceComputation.execute(() -> busComputation.onNext(event));
    }

    /**
     * Subscribe on UI Javafx event bus
     * @param action1
     * @return
     */
    public Subscription subscribeUI(Action1<Object> action1) {
        return busUI.observeOn(Schedulers.trampoline()).subscribe(action1);
    }

    /**
     * Subscribe on computation event bus
     * @param action1
     * @return
     */
    public Subscription subscribeComputation(Action1<Object> action1) {
        return busComputation.observeOn(Schedulers.trampoline()).subscribe(action1);
    }
    
    /**
     * Subscribe on background event bus created for background tasks
     * @param action1
     * @return
     */
    public Subscription subscribeBackground(Action1<Object> action1) {
        return busBackground.observeOn(Schedulers.trampoline()).subscribe(action1);
    }

}
