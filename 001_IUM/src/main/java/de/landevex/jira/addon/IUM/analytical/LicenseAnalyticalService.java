/*
 * Collects Jira and JSM usage analytics in memory and writes them to the database once a minute.
 * Counter events and user events arrive through the Jira event publisher. Under separate locks,
 * they update a two-entry counter map keyed by service and a map of activity per user. A
 * single-threaded scheduler runs three periodic flushes: two save and reset these maps, and the
 * third builds a fresh license-tier snapshot from plugin configuration and user directories. The
 * constructor starts the schedule, afterPropertiesSet registers the listeners, and destroy
 * unregisters them before stopping the scheduler, while the public query methods read stored rows
 * back by date range.
 */
package de.landevex.jira.addon.IUM.analytical;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.thread.JiraThreadLocalUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.servlet.HelperTrialProcessing;
import de.landevex.jira.addon.IUM.utils.Constants;
import de.landevex.jira.addon.IUM.utils.DateUtil;
import de.landevex.jira.addon.IUM.utils.ParseUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

/**
 * A Spring bean whose two lifecycle interfaces provide a start hook for listener registration and
 * a stop hook for unregistering and shutting down the scheduler.
 */
@Component
public class LicenseAnalyticalService implements InitializingBean, DisposableBean {
    
	private static final Logger LOG = LoggerFactory.getLogger(LicenseAnalyticalService.class);
    
    /**
     * Both values are in minutes, since they are passed with TimeUnit.MINUTES, so each flush first
     * runs one minute after construction and then once every minute.
     */
    private static final long INITIAL_DELAY = 1; // 1 minutes
    private static final long PERIOD = 1;        // 1 minutes

    /**
     * counterActionLock guards counterAction and every counter increment. userActionLock guards the swap and save of
     * userActionMap and every user event's update of it. licenseTierLock guards licenseTier during its flush.
     */
    private final ReentrantLock counterActionLock = new ReentrantLock();
    private final ReentrantLock userActionLock = new ReentrantLock();
    private final ReentrantLock licenseTierLock = new ReentrantLock();

    /**
     * With a single thread the three periodic flushes never run at the same time; a slow flush
     * delays the others instead of overlapping them.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Each future stays null until the constructor schedules its task. The flush methods check a
     * future's cancellation state and do nothing once shutdownScheduled has cancelled it.
     */
    private ScheduledFuture scheduledLicenseFuture =null;
    private ScheduledFuture scheduledUserFuture =null;
    private ScheduledFuture scheduledTierFuture =null;

    /**
     * Holds the counters of the current interval, keyed by service. It is null until
     * getCounterAction builds it, and becomes null again after each counter flush and in destroy.
     */
    private ConcurrentHashMap<ServiceMarkerType, CounterActionDTO> counterAction;
    /**
     * Holds the last license-tier snapshot; each tier flush replaces it with a new dated object
     * before filling it.
     */
    private LicenseTierDTO licenseTier;
	
    /**
     * Holds activity per user since the last user flush. The flush swaps in an empty map, so each
     * saved batch covers exactly one interval.
     */
    private ConcurrentHashMap<UserReference, UserActivity> userActionMap = null;
    /**
     * Being static, it is fetched once from the component accessor when the class loads and is
     * shared by every instance.
     */
    private static UserUtil userUtil = ComponentAccessor.getUserUtil();

    @ComponentImport
    private final EventPublisher eventPublisher;
    private final HelperTrialProcessing helperTrialProcessing;
    private final CounterActionRepository counterActionRepository;
    private final UserAnalyticalRepository userAnalyticalRepository;
    private final LicenseTierRepository licenseTierRepository;

    /**
     * These are the group names the counter increment handlers compare against. They are set from
     * configuration only when getCounterAction builds a new map, for example enabled groups "a,b"
     * give Jira "a" and JSM "b", while "a" alone leaves the JSM name as an empty string.
     */
    String jiraDisabledGroupName;
    String jsmDisabledGroupName;
    String jiraEnabledGroupName;
    String jsmEnabledGroupName;

    @Inject
    public LicenseAnalyticalService(EventPublisher eventPublisher, HelperTrialProcessing helperTrialProcessing
    ,CounterActionRepository counterActionRepository
    , UserAnalyticalRepository userAnalyticalRepository
    , LicenseTierRepository licenseTierRepository) {
        this.eventPublisher = eventPublisher;
        this.helperTrialProcessing = helperTrialProcessing;
        this.counterActionRepository = counterActionRepository;
        this.userAnalyticalRepository = userAnalyticalRepository;
        this.licenseTierRepository = licenseTierRepository;
        // Scheduling starts here, before and independent of listener registration; the first run
        // of each flush comes INITIAL_DELAY after construction.
        startScheduledFlush(); // Запуск периодической записи
    }

    public void publishEvent(CounterActionEvent event) {
        // Events published here go through the shared publisher, so once afterPropertiesSet has
        // registered this bean they come back to onIssueEvent(CounterActionEvent) along with any
        // other listener for that type.
        this.eventPublisher.publish(event);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Registration is what makes the two @EventListener methods receive events; before it
        // runs, published events reach no handler in this class.
        eventPublisher.register(this);
    }

    @Override
    public void destroy() throws Exception {
        // Unregistering comes first, so no further events are delivered while the in-memory state
        // is cleared.
        eventPublisher.unregister(this);
        // Counts and user activity not yet flushed are discarded here rather than saved.
        userActionMap = null;
        counterAction = null;
        licenseTier = null;
        shutdownScheduled();
    }

    /**
     * Shutdown has three stages: each future is cancelled with interruption, the scheduler is
     * asked to finish, and if it has not finished within ten seconds it is forced to stop. An
     * interrupt while waiting also forces it to stop.
     */
    private void shutdownScheduled() {
        try {
            if (scheduledLicenseFuture != null){
                LOG.info("LicenseAnalytical scheduledLicenseFuture canceled");
                scheduledLicenseFuture.cancel(true);
            }
            LOG.info("LicenseAnalytical scheduledLicenseFuture shutdown");

            if (scheduledUserFuture != null){
                LOG.info("UserAnalytical scheduledUserFuture canceled");
                scheduledUserFuture.cancel(true);
            }
            LOG.info("LicenseAnalytical scheduledUserFuture shutdown");

            if (scheduledTierFuture != null){
                LOG.info("UserAnalytical scheduledTierFuture canceled");
                scheduledTierFuture.cancel(true);
            }
            LOG.info("UserAnalytical scheduledTierFuture shutdown");

            scheduler.shutdown();
            // awaitTermination returns false on timeout; shutdownNow then interrupts whatever task
            // is still running.
            if (!scheduler.awaitTermination(10, TimeUnit.SECONDS)) {
                LOG.info("LicenseAnalytical/UserAnalytical/TierFuture scheduledFuture shutdownNow");
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            LOG.error("Exception while shutting down LicenseAnalytical/UserAnalytical scheduledFuture: {}",e.getMessage(), e);
            scheduler.shutdownNow();
        }
    }

    /**
     * No outer lock is taken here, because processCounterActionEvent acquires counterActionLock
     * itself for each of its steps.
     */
    @EventListener
    public void onIssueEvent(CounterActionEvent event) {
        processCounterActionEvent(event);
    }

    /**
     * The whole read-modify-write of a user's entry runs under userActionLock, so it cannot
     * interleave with the user flush snapshotting and swapping the map.
     */
    @EventListener
    public void onIssueEvent(UserActionEvent event) {
        userActionLock.lock();
        try {
            processAsyncUserEvent(event);
        } finally {
            userActionLock.unlock();
        }
    }

    private void startScheduledFlush() {
        // Each task is wrapped so it runs with Jira thread-local context and its exceptions are
        // caught and logged.
        scheduledLicenseFuture = scheduler.scheduleAtFixedRate(() -> runWithJiraThreadLocal("flushCounterActionToDatabase", this::flushCounterActionToDatabase),
                INITIAL_DELAY, PERIOD, TimeUnit.MINUTES);

        scheduledUserFuture = scheduler.scheduleAtFixedRate(() -> runWithJiraThreadLocal("flushUserActionToDatabase", this::flushUserActionToDatabase),
                INITIAL_DELAY, PERIOD, TimeUnit.MINUTES);

        scheduledTierFuture = scheduler.scheduleAtFixedRate(() -> runWithJiraThreadLocal("flushTierAnalyticalToDatabase", this::flushTierAnalyticalToDatabase),
                INITIAL_DELAY, PERIOD, TimeUnit.MINUTES);
    }

    /**
     * preCall and postCall set up and clear Jira's per-thread state for work done off a request
     * thread, and postCall sits in finally so cleanup happens even when the task fails. Catching
     * the exception matters, because a periodic task that throws is never run again by a scheduled
     * executor.
     */
    private void runWithJiraThreadLocal(String taskName, Runnable task) {
        JiraThreadLocalUtils.preCall();
        try {
            task.run();
        } catch (Exception e) {
            LOG.error("Error while executing {} in Jira thread-local context", taskName, e);
        } finally {
            JiraThreadLocalUtils.postCall();
        }
    }

    /**
     * Saves the two counter rows and starts a new interval with zeroed counters. The reset goes
     * through getCounterAction, so the group names are re-read from configuration on every flush,
     * and a change to the configured groups takes effect from the next interval.
     */
    private void flushCounterActionToDatabase() {
        if (!scheduledLicenseFuture.isCancelled()) {
            counterActionLock.lock();
            try {
                LOG.info("Lock aquired");
                LOG.info("Flushing CounterAction to database");

                // counterActionLock is held across save and reset, so no increment can land between the save
                // and the reset and be lost.
                Map<ServiceMarkerType, CounterActionDTO> analytical = counterActionRepository.saveOrUpdate(getCounterAction());
                if (LOG.isDebugEnabled()) {
                    if (analytical != null)
                        LOG.debug("Saved  CounterAction with ID: {} and day {}", analytical.keySet(), analytical.values());
                }
                this.counterAction = null; //робимо обнулення данних лічильника
                getCounterAction(); // создание 2X пустых записей новых Jira,JSM сервисов
            } catch (Exception e) {
                LOG.error("Error while saving CounterAction: {}", e.getMessage(), e);
                // On a failed save the interval's counts are discarded the same way as after a
                // successful one, so they are not carried into the next interval.
                this.counterAction = null; //робимо обнулення данних лічильника
                getCounterAction(); // создание 2X пустых записей новых Jira,JSM сервисов
            } finally {
                counterActionLock.unlock();
                LOG.info("Lock released");
            }
        }
        
    }

    /**
     * Builds one row per user active since the last flush and tags each row with four permission
     * markers taken from current group membership and product access. Group and access lists are
     * gathered before userActionLock is taken, so event handlers are not blocked during those
     * lookups. Events arriving meanwhile still land in this batch, because the map is read only
     * after the lock is acquired.
     */
    private void flushUserActionToDatabase() {
        if (!scheduledUserFuture.isCancelled()) {
            //извлечь данные для заполнения разрешений привилегий для КАЖДОГО пользователя
            String groupsDisabled = DAO.getIUMGroupsDisabled();
            String groupsEnabled = DAO.getIUMGroups();

            //формирование имен отключенных групп
            String[] disableGroupNames = groupsDisabled.split(",");
            // The disabled-groups setting lists the Jira group first and the JSM group second,
            // separated by commas. A missing entry becomes an empty string, which makes the
            // matching member list below empty instead of querying the directory.
            String jiraDisabledGroupName = (disableGroupNames.length > 0) ? disableGroupNames[0] : "";
            String jsmDisabledGroupName = (disableGroupNames.length > 1) ? disableGroupNames[1] : "";

            //формирование имен активных групп
            String[] enableGroupNames = groupsEnabled.split(",");
            String jiraEnabledGroupName = (enableGroupNames.length > 0) ? enableGroupNames[0] : "";
            String jsmEnabledGroupName = (enableGroupNames.length > 1) ? enableGroupNames[1] : "";

            //  Получаем  доступом на ЮЗЕРА к Jira product
            List<String> jiraAccess = helperTrialProcessing.getUsersWithGenericAccessExceptGroup(ApplicationKeys.SOFTWARE, "")
                .stream()
                .map(user -> user.getName())
                .collect(Collectors.toList());
        
            //  Получаем  доступом на ЮЗЕРА к JSM product
            List<String> jsmAccess = helperTrialProcessing.getUsersWithGenericAccessExceptGroup(ApplicationKeys.SERVICE_DESK, "")
                .stream()
                .map(user -> user.getName())
                .collect(Collectors.toList());

            //  Получаем  ЮЗЕРОВ из ОТКЛЮЧЕННЫХ групп IUM
            List<String> jiraUsersFromDisableGroup = StringUtils.isEmpty(jiraDisabledGroupName) ? Collections.emptyList()
                    : userUtil.getAllUsersInGroupNamesUnsorted(List.of(jiraDisabledGroupName))
                    .stream()
                    .map(user -> user.getName())
                    .collect(Collectors.toList());
            List<String> jsmUsersFromDisableGroup = StringUtils.isEmpty(jsmDisabledGroupName) ? Collections.emptyList()
                    : userUtil.getAllUsersInGroupNamesUnsorted(List.of(jsmDisabledGroupName))
                    .stream()
                    .map(user -> user.getName())
                    .collect(Collectors.toList());
 
            
            userActionLock.lock();
            try {

                LOG.info("Lock aquired");
                LOG.info("Flushing UserAnalytical to database");
                //userAnalyticalDTO будет содержать  данные о пользователях с привилегиями ВСЕХ сервисов
                getUserActionMap();
                List<UserAnalyticalDTO> userAnalyticalList = new ArrayList<>();
                userActionMap.forEach((key, value) -> {
                    userAnalyticalList.add(new UserAnalyticalDTO(key, value));
                });
                // The snapshot is taken and the live map replaced while the lock is held, so every
                // event recorded before this point goes into this batch and every later one goes
                // into the next.
                this.userActionMap = new ConcurrentHashMap<>();

                //дополним коллекцию DTO данньіе пользователя привелигиями сервисов
                for (UserAnalyticalDTO ua : userAnalyticalList) {
                    /*
                         Определение Привилегии пользователя на уровне глобальных групп ИУМ
                     */
                    if (jiraUsersFromDisableGroup.contains(ua.getUsername())) {
                        ua.setPermIumJira(PermissionMarkerType.PERMISSION_ALLOW);
                    } else
                        ua.setPermIumJira(PermissionMarkerType.PERMISSION_NONE);
                    if (jsmUsersFromDisableGroup.contains(ua.getUsername())) {
                        ua.setPermIumJsm(PermissionMarkerType.PERMISSION_ALLOW);
                    } else
                        ua.setPermIumJsm(PermissionMarkerType.PERMISSION_NONE);

                    //доступ к продукту Jira
                    if (jiraAccess.contains(ua.getUsername())) {
                        ua.setPermJira(PermissionMarkerType.PERMISSION_ALLOW);
                    } else
                        ua.setPermJira(PermissionMarkerType.PERMISSION_NONE);

                    //доступ к продукту JSM
                    if (jsmAccess.contains(ua.getUsername())) {
                        ua.setPermJsm(PermissionMarkerType.PERMISSION_ALLOW);
                    } else
                        ua.setPermJsm(PermissionMarkerType.PERMISSION_NONE);
                }
                // The whole batch is saved in one call; if it throws, the catch below logs the
                // error and the batch is not saved again.
                userAnalyticalRepository.saveOrUpdateBatch(userAnalyticalList);

            } catch (Exception e) {
                LOG.error("Error while saving UserAnalytical: {}", e.getMessage(), e);
                //после ошибки(исключения) также обнуляем накопленніе здесь данньіе
                this.userActionMap = new ConcurrentHashMap<>();
                return;
            } finally {
                userActionLock.unlock();
                LOG.info("Lock released");
            }
        }
    }

    /**
     * Builds a new snapshot of license sizes and user counts per product and saves it as one row.
     * This task tests scheduledLicenseFuture for cancellation, so it stops working once the
     * counter flush's future is cancelled.
     */
    private void flushTierAnalyticalToDatabase() {
        if (!scheduledLicenseFuture.isCancelled()) {
            licenseTierLock.lock();
            try {
                LOG.info("Lock acquired , Flushing TierAnalytical to database");
                // A new dated object is created on each run, so no figures carry over from the
                // previous snapshot.
                this.licenseTier = new LicenseTierDTO(DateUtil.getDate());

                //Количество лицензий в подписке на ИУМ
                String queueSize = DAO.getQueueSize();
                // The queue-size setting holds the IUM Jira tier first and the JSM tier second.
                // For example, "10,25" gives 10 and 25, "10" gives 10 and 0, and an empty setting
                // takes the else branch and sets both to 0. Each entry is parsed through
                // ParseUtil.safeParseInt.
                String[] queueSizes = queueSize.split(",");
                if (!StringUtils.isEmpty(queueSize)) {
                    licenseTier.setIumJiraLicenseTier((queueSizes.length > 0) ? ParseUtil.safeParseInt(queueSizes[0]) : 0);
                    licenseTier.setIumJsmLicenseTier((queueSizes.length > 1) ? ParseUtil.safeParseInt(queueSizes[1]) : 0);
                } else {
                    licenseTier.setIumJiraLicenseTier(0);
                    licenseTier.setIumJsmLicenseTier(0);
                }
            
            
                //число мест по лицензии Jira и JSM, иначе значение по умолчанию
                int jiraLicense = helperTrialProcessing.getSeats(ApplicationKeys.SOFTWARE);
                // A product whose seat count is not positive, for example 0, is recorded with the
                // default from Constants instead.
                licenseTier.setJiraLicenseTier(jiraLicense > 0 ? jiraLicense : Constants.SOFTWARE_SEATS);
                int jsmLicense = helperTrialProcessing.getSeats(ApplicationKeys.SERVICE_DESK);
                licenseTier.setJsmLicenseTier(jsmLicense > 0 ? jsmLicense : Constants.SERVICE_SEATS);
            
                String group = DAO.getIUMGroupsDisabled();
                String groupEnable = DAO.getIUMGroups();
            
                //формирование имен отключенных групп
                String[] disableGroupNames = group.split(",");
                String jiraDisabledGroupName = (disableGroupNames.length > 0) ? disableGroupNames[0] : "";
                String jsmDisabledGroupName = (disableGroupNames.length > 1) ? disableGroupNames[1] : "";

                //формирование имен активных групп
                String[] enableGroupNames = groupEnable.split(",");
                String jiraEnableGroupName = (enableGroupNames.length > 0) ? enableGroupNames[0] : "";
                String jsmEnableGroupName = (enableGroupNames.length >  1) ? enableGroupNames[1] : "";

                //Получаем только доступ на ЮЗЕРА к Jira product без привилегии ИУМ
                List<String> onlyJiraAccess = helperTrialProcessing.getUsersWithGenericAccessExceptGroup(ApplicationKeys.SOFTWARE, jiraEnableGroupName)
                        .stream()
                        .map(user -> user.getName())
                        .collect(Collectors.toList());

                //Получаем только доступ на ЮЗЕРА к JSM product без дополнительной привилегии ИУМ
                List<String> onlyJsmAccess = helperTrialProcessing.getUsersWithGenericAccessExceptGroup(ApplicationKeys.SERVICE_DESK, jsmEnableGroupName)
                        .stream()
                        .map(user -> user.getName())
                        .collect(Collectors.toList());

                // Получаем  ЮЗЕРОВ из ОТКЛЮЧЕННЫХ групп IUM
                List<String> jiraUsersFromDisableGroup = StringUtils.isEmpty(jiraDisabledGroupName) ? Collections.emptyList()
                        : userUtil.getAllUsersInGroupNamesUnsorted(List.of(jiraDisabledGroupName))
                        .stream()
                        .map(user -> user.getName())
                        .collect(Collectors.toList());
                List<String> jsmUsersFromDisableGroup = StringUtils.isEmpty(jsmDisabledGroupName) ? Collections.emptyList()
                        : userUtil.getAllUsersInGroupNamesUnsorted(List.of(jsmDisabledGroupName))
                        .stream()
                        .map(user -> user.getName())
                        .collect(Collectors.toList());

                //Кол-во пользователей с доступом в ИУМ Jira
                this.licenseTier.setIumJiraUserTier(jiraUsersFromDisableGroup.size());

                //Кол-во пользователей с доступом в ИУМ JSM
                this.licenseTier.setIumJsmUserTier(jsmUsersFromDisableGroup.size());

                //Кол-во пользователей с доступом к Jira без ИУМ
                this.licenseTier.setJiraUserTier(onlyJiraAccess.size());

                //Кол-во пользователей с доступом к JSM без ИУМ
                this.licenseTier.setJsmUserTier(onlyJsmAccess.size());

                LOG.info("licenseTier ={}", licenseTier);
                // A null result from the repository is only logged, and the snapshot stays in
                // licenseTier until the next run replaces it.
                LicenseTierDTO analytical = licenseTierRepository.saveOrUpdate(licenseTier);
                if (analytical != null) {
                    LOG.info("Saved  GlobalLicense with ID: {} and day {}", analytical.getID(), analytical.getDay());
                } else {
                    LOG.info("Error while saving GlobalLicense: {} ", licenseTier);
                }
            } catch (Exception e) {
                LOG.error("Error while saving GlobalLicense: {}", e.getMessage(), e);
                //после ошибки(исключения) также обнуляем накопленніе здесь данньіе
                this.licenseTier = new LicenseTierDTO(DateUtil.getDate());
                return;
            } finally {
                licenseTierLock.unlock();
                if (LOG.isDebugEnabled())
                    LOG.debug("Lock released");
            }
        }
    }

    /*
        Парсим событие обновляем HashMap
     */
    private void processAsyncUserEvent(UserActionEvent event) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Processing user event: {}", event.getUser().getName());
        }

        // The entry key is built from the user name alone. The existing activity object is fetched
        // or a new one is created, then updated, then stored back.
        UserReference userReference = new UserReference(event.getUser().getName());
        getUserActionMap();

        UserActivity userActivity;
        if (userActionMap.containsKey(userReference)) {
            userActivity = userActionMap.get(userReference);
        } else
            userActivity = new UserActivity();

        // The group name is updated for every event type, including types that fall to the default
        // branch and change no counter.
        userActivity.updateGroupName(event.getGroupName());

        switch (event.getEventType()) {
            case USER_ACTION: {
                userActivity.incAction();
                break;
            }
            case USER_SLOT_REVOKED: {
                userActivity.incBanned();
                break;
            }
            case USER_SLOT_GRANTED: {
                userActivity.incActivated();
                break;
            }
            case USER_JOB_REVOKED: {
                userActivity.incJobBanned();
                break;
            }
            default:   {
                break;
            }
        }
        // The put is needed for a new entry; for an existing one it stores the same object again.
        userActionMap.put(userReference, userActivity);

        //каждое событие обновляет такую мапу пользователем
    }

    /**
     * Updates the in-memory counters according to the type of the {@link CounterActionEvent}.
     *
     * @param event актуальное событие с полями данных на их основе - логика
     */
    public void processCounterActionEvent(CounterActionEvent event) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Processing event: {} on thread# {}", event, Thread.currentThread().getName());
        }
        // The lock is held only while building or fetching the map and is released before the
        // switch, after which each handler takes it again for its own increment. If a flush runs
        // in between, the handler's getCounterAction call builds the new map, and the count lands
        // in the next interval.
        counterActionLock.lock();
        try {
            getCounterAction(); // loads the group names the counters compare with before the first flush
        } finally {
            counterActionLock.unlock();
        }
        // Each type adds to one counter field on the Jira row, the JSM row or both, depending on
        // which configured group names the event's group matches; a name matching none is counted
        // nowhere.
        switch (event.getEventType()) {
            case ANALYTICAL_EVENT_APP: {
                incrementAppTier(event.getGroupName());
                break;
            }
            case ANALYTICAL_EVENT_IUM: {
                incrementIumTier(event.getGroupName());
                break;
            }
            case ANALYTICAL_EVENT_LOGOUT: {
                incrementLogoutUserCount(event.getGroupName());
                break;
            }
            case ANALYTICAL_EVENT_INACTIVE: {
                incrementInactiveUserCount(event.getGroupName());
                break;
            }
            case ANALYTICAL_EVENT_LICENSE_REQ: {
                incrementLicenseReq(event.getGroupName());
                break;
            }
            case ANALYTICAL_EVENT_REDUCED_EXCEED: {
                // Only this type and auto-removal use the event quantity; the other types add 1
                // per event.
                reducedExceedCount(event.getQuantity(), event.getGroupName());
                break;
            }
            case ANALYTICAL_EVENT_AUTO_REMOVAL: {
                incrementAutoRemovalUserCount(event.getQuantity(), event.getGroupName());
                break;
            }
            case ANALYTICAL_EVENT_GROUP_REMOVAL: {
                incrementGroupRemovalUserCount(event.getGroupName());
                break;
            }
            default: {
                LOG.warn("Unknown event type: {}", event.getEventType());
                break;
            }
        }
    }

    // Counts only if the group is one of the configured Jira/JSM IUM groups
    private void incrementAppTier(String groupName) {
        // Increments hold counterActionLock so they cannot interleave with a flush that is saving and
        // resetting the counters.
        counterActionLock.lock();
        try {
            // A null group name is skipped before equals is called. A name equal to both a Jira
            // and a JSM configured name increments both rows.
            if (groupName != null && (groupName.equals(jiraEnabledGroupName) || groupName.equals(jiraDisabledGroupName))) {
                CounterActionDTO lCounter = getCounterAction().get(ServiceMarkerType.SERVICE_MARKER_TYPE_JIRA);
                lCounter.setAppUserCount(lCounter.getAppUserCount() + 1);
            }
            if (groupName != null && (groupName.equals(jsmEnabledGroupName) || groupName.equals(jsmDisabledGroupName))) {
                CounterActionDTO lCounter = getCounterAction().get(ServiceMarkerType.SERVICE_MARKER_TYPE_JSM);
                lCounter.setAppUserCount(lCounter.getAppUserCount() + 1);
            }
        } finally {
            counterActionLock.unlock();
        }
    }

    /**
     * Uses the same group matching as incrementAppTier and adds 1 to the IUM license count of each
     * matching row.
     */
    private void incrementIumTier(String groupName) {
        counterActionLock.lock();
        try {
            if (groupName != null && (groupName.equals(jiraEnabledGroupName) || groupName.equals(jiraDisabledGroupName))) {
                CounterActionDTO lCounter = getCounterAction().get(ServiceMarkerType.SERVICE_MARKER_TYPE_JIRA);
                lCounter.setIumLicenseCount(lCounter.getIumLicenseCount() + 1);
            }
            if (groupName != null && (groupName.equals(jsmEnabledGroupName) || groupName.equals(jsmDisabledGroupName))) {
                CounterActionDTO lCounter = getCounterAction().get(ServiceMarkerType.SERVICE_MARKER_TYPE_JSM);
                lCounter.setIumLicenseCount(lCounter.getIumLicenseCount() + 1);
            }
        } finally {
            counterActionLock.unlock();
        }
    }

    /**
     * Uses the same group matching and adds 1 to the logout count of each matching row.
     */
    private void incrementLogoutUserCount(String groupName) {
        counterActionLock.lock();
        try {
            if (groupName != null && (groupName.equals(jiraEnabledGroupName) || groupName.equals(jiraDisabledGroupName))) {
                CounterActionDTO lCounter = getCounterAction().get(ServiceMarkerType.SERVICE_MARKER_TYPE_JIRA);
                lCounter.setLogoutUserCount(lCounter.getLogoutUserCount() + 1);
            }
            if (groupName != null && (groupName.equals(jsmEnabledGroupName) || groupName.equals(jsmDisabledGroupName))) {
                CounterActionDTO lCounter = getCounterAction().get(ServiceMarkerType.SERVICE_MARKER_TYPE_JSM);
                lCounter.setLogoutUserCount(lCounter.getLogoutUserCount() + 1);
            }
        } finally {
            counterActionLock.unlock();
        }
    }

    /**
     * Uses the same group matching and adds 1 to the inactive user count of each matching row.
     */
    private void incrementInactiveUserCount(String groupName) {
        counterActionLock.lock();
        try {
            if (groupName != null && (groupName.equals(jiraEnabledGroupName) || groupName.equals(jiraDisabledGroupName))) {
                CounterActionDTO lCounter = getCounterAction().get(ServiceMarkerType.SERVICE_MARKER_TYPE_JIRA);
                lCounter.setInactiveUserCount(lCounter.getInactiveUserCount() + 1);
            }
            if (groupName != null && (groupName.equals(jsmEnabledGroupName) || groupName.equals(jsmDisabledGroupName))) {
                CounterActionDTO lCounter = getCounterAction().get(ServiceMarkerType.SERVICE_MARKER_TYPE_JSM);
                lCounter.setInactiveUserCount(lCounter.getInactiveUserCount() + 1);
            }
        } finally {
            counterActionLock.unlock();
        }
    }

    /**
     * Uses the same group matching and adds 1 to the license request count, which
     * getCounterActionByInterval later reduces by the logout count.
     */
    private void incrementLicenseReq(String groupName) {
        counterActionLock.lock();
        try {
            if (groupName != null && (groupName.equals(jiraEnabledGroupName) || groupName.equals(jiraDisabledGroupName))) {
                CounterActionDTO lCounter = getCounterAction().get(ServiceMarkerType.SERVICE_MARKER_TYPE_JIRA);
                lCounter.setLicenseRequestCount(lCounter.getLicenseRequestCount() + 1);
            }
            if (groupName != null && (groupName.equals(jsmEnabledGroupName) || groupName.equals(jsmDisabledGroupName))) {
                CounterActionDTO lCounter = getCounterAction().get(ServiceMarkerType.SERVICE_MARKER_TYPE_JSM);
                lCounter.setLicenseRequestCount(lCounter.getLicenseRequestCount() + 1);
            }
        } finally {
            counterActionLock.unlock();
        }
    }

    /**
     * Like the auto-removal handler, this one adds the event quantity. For example, a quantity of 3
     * adds 3, while 0 or -2 adds 1.
     */
    private void reducedExceedCount(int quantity, String groupName) {
        // The quantity comes from event.getQuantity(), and a non-positive quantity counts as a
        // single occurrence.
        counterActionLock.lock();
        try {
            if (groupName != null && (groupName.equals(jiraEnabledGroupName) || groupName.equals(jiraDisabledGroupName))) {
                CounterActionDTO lCounter = getCounterAction().get(ServiceMarkerType.SERVICE_MARKER_TYPE_JIRA);
                lCounter.setReducedExceedCount(lCounter.getReducedExceedCount() + (quantity > 0 ? quantity:1));
            }
            if (groupName != null && (groupName.equals(jsmEnabledGroupName) || groupName.equals(jsmDisabledGroupName))) {
                CounterActionDTO lCounter = getCounterAction().get(ServiceMarkerType.SERVICE_MARKER_TYPE_JSM);
                lCounter.setReducedExceedCount(lCounter.getReducedExceedCount() + (quantity > 0 ? quantity:1));
            }
        } finally {
            counterActionLock.unlock();
        }
    }

    /**
     * Follows the same quantity rule as reducedExceedCount: a positive quantity is added in full
     * and anything else adds 1. For example, quantity 5 on the Jira enabled group adds 5 to the
     * Jira row's auto-removal count.
     */
    private void incrementAutoRemovalUserCount(int quantity, String groupName) {
        counterActionLock.lock();
        try {
            if (groupName != null && (groupName.equals(jiraEnabledGroupName) || groupName.equals(jiraDisabledGroupName))) {
                CounterActionDTO lCounter = getCounterAction().get(ServiceMarkerType.SERVICE_MARKER_TYPE_JIRA);
                lCounter.setAutoRemovalUserCount(lCounter.getAutoRemovalUserCount() + (quantity > 0 ? quantity:1));
            }
            if (groupName != null && (groupName.equals(jsmEnabledGroupName) || groupName.equals(jsmDisabledGroupName))) {
                CounterActionDTO lCounter = getCounterAction().get(ServiceMarkerType.SERVICE_MARKER_TYPE_JSM);
                lCounter.setAutoRemovalUserCount(lCounter.getAutoRemovalUserCount() + (quantity > 0 ? quantity:1));
            }
        } finally {
            counterActionLock.unlock();
        }
    }

    /**
     * Uses the same group matching and adds exactly 1 per event, since no quantity is passed.
     */
    private void incrementGroupRemovalUserCount(String groupName) {
        counterActionLock.lock();
        try {
            if (groupName != null && (groupName.equals(jiraEnabledGroupName) || groupName.equals(jiraDisabledGroupName))) {
                CounterActionDTO lCounter = getCounterAction().get(ServiceMarkerType.SERVICE_MARKER_TYPE_JIRA);
                lCounter.setGroupRemovalUserCount(lCounter.getGroupRemovalUserCount() + 1);
            }
            if (groupName != null && (groupName.equals(jsmEnabledGroupName) || groupName.equals(jsmDisabledGroupName))) {
                CounterActionDTO lCounter = getCounterAction().get(ServiceMarkerType.SERVICE_MARKER_TYPE_JSM);
                lCounter.setGroupRemovalUserCount(lCounter.getGroupRemovalUserCount() + 1);
            }
        } finally {
            counterActionLock.unlock();
        }
    }

    /**
     * The map is built lazily with exactly two entries, Jira and JSM, both dated at creation.
     * Callers inside this class hold counterActionLock. Building the map also refreshes the group-name fields
     * that the increment handlers compare against.
     */
    public ConcurrentHashMap<ServiceMarkerType, CounterActionDTO> getCounterAction() {
        // The map is built only when the field is null: at first use, after each counter flush,
        // and after destroy.
        if (counterAction == null) {
            counterAction = new ConcurrentHashMap<>(); // JIRA + JSM

            counterAction.put(ServiceMarkerType.SERVICE_MARKER_TYPE_JIRA, new CounterActionDTO(DateUtil.getDate(), ServiceMarkerType.SERVICE_MARKER_TYPE_JIRA));
            counterAction.put(ServiceMarkerType.SERVICE_MARKER_TYPE_JSM, new CounterActionDTO(DateUtil.getDate(), ServiceMarkerType.SERVICE_MARKER_TYPE_JSM));
            // Both settings are read fresh from DAO at build time, so group names stay fixed for
            // the whole interval that follows.
            String[] disableGroupNames = DAO.getIUMGroupsDisabled().split(",");
            jiraDisabledGroupName = (disableGroupNames.length > 0) ? disableGroupNames[0] : "";
            jsmDisabledGroupName = (disableGroupNames.length > 1) ? disableGroupNames[1] : "";

            String[] enableGroupNames = DAO.getIUMGroups().split(",");
            jiraEnabledGroupName = (enableGroupNames.length > 0) ? enableGroupNames[0] : "";
            jsmEnabledGroupName = (enableGroupNames.length > 1) ? enableGroupNames[1] : "";
        }
        return counterAction;
    }

    public ConcurrentHashMap<UserReference, UserActivity> getUserActionMap() {
        // No lock is taken here; in this class the method is called under userActionLock.
        if (userActionMap == null) {
            userActionMap = new ConcurrentHashMap<>();
        }
        return userActionMap;
    }

    public LicenseTierDTO getLicenseTier() {
        // Reads without licenseTierLock and returns the snapshot the last tier flush left, or a
        // new empty dated object when none exists.
        if (licenseTier == null) {
            licenseTier = new LicenseTierDTO(DateUtil.getDate());

        }
        return licenseTier;
    }

    public void savedToDatabase(List<UserAnalyticalDTO> userAnalyticalList) {
        // Saves a caller-supplied batch straight to the repository, bypassing the in-memory map; a
        // null or empty list does nothing.
        if (userAnalyticalList == null || userAnalyticalList.isEmpty())
            return;

        userAnalyticalRepository.saveOrUpdateBatch(userAnalyticalList);
    }

    public List<CounterActionDTO> getCounterActionByInterval(Date startDate, Date endDate) {
        List<CounterActionDTO> actions = CounterActionDTO.fromAOs(counterActionRepository.getByPeriod(startDate,endDate));
        if (actions != null && !actions.isEmpty()) {
            for (CounterActionDTO action : actions) {
                // вычисление разницы
                int diff = action.getLicenseRequestCount() - action.getLogoutUserCount();
                action.setLicenseRequestCount(Math.max(diff, 0)); // защищаемся от отрицательных значений
            }
        }
        return actions;
    }

    public List<LicenseTierDTO> getLicenseTierByInterval(Date startDate, Date endDate) {
        // Converts the repository rows for the period into DTOs with no further adjustment.
        return LicenseTierDTO.fromAOs(licenseTierRepository.getByPeriod(startDate,endDate));
    }

    public Map<String, List<UserAnalyticalDTO>> getUserAnalyticalByInterval(Date startDate, Date endDate) {
        List<UserAnalyticalDTO> actions = UserAnalyticalDTO.fromAOs(userAnalyticalRepository.getByPeriod(startDate, endDate));
        // Rows are grouped under the key returned by getActionDateAsYYYYMMDD, so each map entry
        // holds the user rows that share that key.
        return actions.stream().collect(Collectors.groupingBy(UserAnalyticalDTO::getActionDateAsYYYYMMDD));
    }

    public boolean dropAuditData() {
        // All three deletes always run, even if an earlier one fails. The result is true only when
        // none of them returned -1; for example, counts 12, 0 and 5 give true.
        int rec1 = userAnalyticalRepository.deleteAll();
        int rec2 = licenseTierRepository.deleteAll();
        int rec3 = counterActionRepository.deleteAll();
        //success
        return (rec1 != -1 && rec2 != -1 && rec3 != -1);
    }

    //unit test
    public void testFlushDatabase(){
        // Runs the tier flush on the caller's thread without the Jira thread-local wrapper used by
        // the scheduler, and only while scheduledLicenseFuture is not cancelled.
        flushTierAnalyticalToDatabase();
    }

    public int deleteCounterEventByDate(int day, int month, int year) {
        // Passes the date parts straight to the repository and returns its result unchanged.
        return counterActionRepository.deleteByDate(day,month,year);
    }


}
