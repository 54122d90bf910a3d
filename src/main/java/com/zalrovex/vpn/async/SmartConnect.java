/*
 * Chooses a location to connect to in stages: a worker thread loads the list from the server, one
 * thread per location pings it once, and once every available location has a latency the list is
 * sorted fastest first and queued. Each call to startConnectingToNextLocations then takes the head
 * of the queue and asks the listener to try it; a second try at the same location forces stunnel.
 * The location list and the queue are shared by these threads, and a non-null queue marks that the
 * sort has already run.
 */
package com.zalrovex.vpn.async;

import android.app.Activity;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalrovex.vpn.api.API;
import com.zalrovex.vpn.api.ServerAnswer;
import com.zalrovex.vpn.helper.ReauthorizeHelper;
import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.model.ListLocationMD;
import com.zalrovex.vpn.model.LocationMD;
import com.zalrovex.vpn.session.Session;
import com.zalrovex.vpn.utils.TestLog;
import com.stealthcopter.networktools.Ping;
import com.stealthcopter.networktools.ping.PingResult;
import com.stealthcopter.networktools.ping.PingStats;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;

public class SmartConnect {
    private static final String TAG = "SmartConnect";
    /**
     * Marks a location whose ping has not answered yet; loadLocations sets it on every location,
     * and checkFilledLatency waits while an available location still holds it.
     */
    private static final int NOT_CHECKED_LOCATION_LATENCY = -1;
    private final Activity activity;
    private final ChangeSmartConnectionStateListener listener;
    private Thread smartConnectionThread;
    /**
     * Null until the sort runs; then holds only available locations, fastest first.
     */
    private ArrayDeque<SmartLocation> locationQueue;
    private SmartLocation currentLocation;
    private ArrayList<LocationMD> locations;

    public SmartConnect(Activity activity, ChangeSmartConnectionStateListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    // Точка входа для начала каскадной цепи запуска подключения ovpn
    public void startSmartConnect() {
        // The chain runs off the caller's thread, so every listener call here arrives on a
        // background thread; counting latency only starts ping threads, and the first connect
        // attempt is made later from checkFilledLatency.
        log("startSmartConnect");
        smartConnectionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onLoadingLocation();
                loadLocations();
                if (locations == null || locations.size() == 0) {
                    log("Location list is empty");
                    listener.onLocationListEmpty();
                } else {
                    listener.onCountingLatency();
                    startCountingLatency();
                }
            }
        });
        smartConnectionThread.start();
    }

    // 4 Отсортировать локации по ping
    private void sortLocationByLatency() {
        log("sortLocationByLatency");
        Log.d(TAG, "sortLocationByLatency");
        try {
            // Ascending latency: 40 ms sorts before 120 ms since 40 - 120 is negative; a location
            // whose name did not resolve keeps -1 and sorts first, but is left out of the queue.
            Collections.sort(locations, new Comparator<LocationMD>() {
                @Override
                public int compare(LocationMD first, LocationMD second) {
                    return first.latency - second.latency;
                }
            });
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        createLocationQueue();
    }

    // 5 Создаем очередь локаций
    private void createLocationQueue() {
        // With no locations the queue stays null, and startConnectingToNextLocations then reports
        // an empty list.
        if (locations.size() == 0)
            return;
        locationQueue = new ArrayDeque<>();
        for (LocationMD location : locations) {
            // Only available locations are queued, so the queue can be empty while the list is
            // not, e.g. when every ping failed.
            if (location.isAvailable) {
                locationQueue.add(new SmartLocation(location));
            }
        }
    }

    // 6 Подключение к следующей локации из очереди
    public void startConnectingToNextLocations() {
        log("startConnectingToNextLocations");
        // A null queue and an empty one are both reported as an empty list, not as a connection
        // error.
        if (locationQueue == null || locationQueue.isEmpty()) {
            log("startConnectingToNextLocations. No locations");
            listener.onLocationListEmpty();
            return;
        }
        Log.d(TAG, "startConnectingToNextLocations");
        SmartLocation nextLocation = getNextLocationForConnect();
        if (nextLocation == null) {
            log("nextLocation is null. Connection error");
            listener.onConnectionError();
        } else {
            // The flag is false on the first try of a location; it is true only when
            // getNextLocationForConnect has handed back the same location, already marked below.
            boolean forciblyStunnel = nextLocation.isUsualModeChecked(); // Если обычный режим уже пробовали, подключаемся принудительно через stunnel
            log("onTryingConnectToLocation. Location: " + nextLocation.location.city + " forciblyStunnel " + forciblyStunnel);
            nextLocation.setUsualModeChecked(true); // Сделаем признак запуска
            listener.onTryingConnectToLocation(nextLocation.getLocation(), forciblyStunnel);
        }
    }

    /**
     * Returns the head of the queue and removes it unless one more try is allowed, which needs all
     * three: not yet tried, antiprism off, user type 2. Example for type 2 with antiprism off:
     * call one returns A and keeps it, call two returns A again and removes it, call three returns
     * B; in any other case each location is returned once.
     */
    public SmartLocation getNextLocationForConnect() {
        if (locationQueue == null) {
            currentLocation = null;
        } else {
            currentLocation = locationQueue.peek(); // Верхняя локация предпочтительней
            // Локация остается в очереди только для второй попытки у пользователя типа 2 без режима антипризм
            if (currentLocation.isUsualModeChecked()
                    || SettingsHelper.getAntiprismMode(activity)
                    || Session.getUserType(activity) != 2) {
                locationQueue.poll(); // то удалим ее из списка локаций и берем следующую
            }
        }
        return currentLocation;
    }

    // 1 Подсчитаем latency всех серверов, чтобы в дальнейшем выбрать самый быстрый
    private void startCountingLatency() {
        // Starts one ping thread per location and returns at once; results come back through
        // checkFilledLatency.
        log("startCountingLatency");
        synchronized (locations) {
            if (locations != null) {
                //  Для каждой локации получаем пинг
                for (LocationMD location : locations) {
                    updateLatency(location);  //  Запускаем в цикле для каждой локации для получения её пинга
                }
            }
        }
    }

    // 2 Для каждой локации используем вызов библиотеки Ping
    // ========= Выставление latency
    private void updateLatency(final LocationMD location) {
        // Each location is resolved and pinged on its own thread, and each of the three outcomes
        // (name not resolved, ping result, ping error) updates the location and then calls
        // checkFilledLatency.
        log("updateLatency: " + location.city);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                InetAddress inetAddress = null;
                try {
                    inetAddress = InetAddress.getByName(location.name);
                } catch (UnknownHostException e) {
                    // Marking it unavailable keeps checkFilledLatency from waiting on its -1
                    // latency.
                    location.isAvailable = false;
                    checkFilledLatency();
                    e.printStackTrace();
                    return;
                }
                Log.d(SmartConnect.TAG, "updateLatency start Ping: " + location.city);
                // Пингуем адрес один раз, результат приходит в листенер
                Ping.onAddress(inetAddress).setTimeOutMillis(500).setTimes(1).doPing(new Ping.PingListener() {
                    @Override
                    public void onResult(PingResult pingResult) {  // - в эту функцию придут результаты пинга
                        log("updateLatency onResult: " + location.city + " latency: " + pingResult.getTimeTaken());
                        // An unreachable result sets isAvailable false, so the location is left
                        // out of the queue though its latency is still written.
                        location.isAvailable = pingResult.isReachable;
                        location.latency = (int) pingResult.getTimeTaken(); // Из полученного результата пинга, выделим время
                        checkFilledLatency();
                    }

                    @Override
                    public void onFinished(PingStats pingStats) {
                    }

                    @Override
                    public void onError(Exception e) {
                        log("updateLatency onError: " + e.getLocalizedMessage());
                        location.isAvailable = false;
                        checkFilledLatency();
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                });
            }
        });
        thread.start();
    }

    // 3 После того,как все узлы отработали, мы должны вызвать сортировку пинга
    private synchronized void checkFilledLatency() {  // Вызываем каждый раз после пинга узла; если у доступного узла latency еще не проверен, выходим
        // Synchronized on this object, so ping threads that finish together run it one at a time.
        // Example: three locations, two answered and one still available with -1, so it returns;
        // when the third answers, the sort runs and the first connect attempt starts on that ping
        // thread.
        Log.d(TAG, "checkFilledLatency");
        // The last results may come in together; only the first call to find all filled sorts
        // and connects.
        if (locationQueue != null) {
            return;
        }
        for (LocationMD location : locations) {
            if (location.isAvailable && location.latency == NOT_CHECKED_LOCATION_LATENCY) {
                return;
            }
        }
        sortLocationByLatency();
        startConnectingToNextLocations();
    }

    private Thread setLatency(LocationMD location) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InetAddress inetAddress = InetAddress.getByName(location.name);
                    long timeBefore = System.currentTimeMillis();
                    inetAddress.isReachable(100);
                    location.latency = (int) (System.currentTimeMillis() - timeBefore); //compute latency
                    Log.d(TAG, "set latency ");
                } catch (Exception e) {
                    e.printStackTrace();
                    location.isAvailable = false;
                }
            }
        });
        thread.start();
        return thread;
    }
    // ========= Окончание выставления latency

    private void loadLocations() {
        // Fetches the list with the stored token; on an expired token it starts reauthorization,
        // whose listener calls loadLocations again once the token is updated, and returns at once
        // without touching locations.
        log("loadLocations");
        ServerAnswer<ListLocationMD> answer = API.locations(Session.getToken(activity));
        if (answer.responseCode == ServerAnswer.TOKEN_EXPIRED_ERROR) {
            ReauthorizeHelper.startReauthorize(activity, new ReauthorizeHelper.UpdateTokenListener() {
                @Override
                    public void finishUpdateTokenForAutoUser() {
                    loadLocations();
                    }
                });
                return;
        }
        log("loadLocations hasData: " + answer.hasData());
        if (answer.hasData()) {
            locations = answer.responseServerAnswer.getData();
        }
        // Сохраняем локации и сбрасываем latency
        if (locations != null && locations.size() > 0) {
            Session.setLocations(locations);
            for(LocationMD location : locations) {     // Цикл пробегает по полученным локациям и в цикле каждому узлу устанавливаем latency = NOT_CHECKED_LOCATION_LATENCY
                location.latency = NOT_CHECKED_LOCATION_LATENCY;
            }
        }
    }

    /**
     * Writes each message both to logcat and to TestLog, prefixed with the tag.
     */
    private void log(String message) {
        Log.d(TAG, message);
        TestLog.write(TAG + " " + message, true);
    }

    public interface LocationConnectListener {
        LocationMD getNextLocationForConnect();
        void onConnect();
    }

    /**
     * Listener for each stage of the chain; calls made from the chain's own threads arrive off the
     * main thread.
     */
    public interface ChangeSmartConnectionStateListener {
        void onConnectionError();
        void onLocationListEmpty();
        void onTryingConnectToLocation(LocationMD location, boolean forciblyStunnel);
        void onLoadingLocation();
        void onCountingLatency();

    }

    /**
     * Wraps one queued location with a flag for whether it has been tried once;
     * startConnectingToNextLocations sets it and getNextLocationForConnect reads it to decide
     * removal.
     */
    public class SmartLocation {
        private LocationMD location;
        private boolean isUsualModeChecked;

        public SmartLocation(LocationMD location) {
            this.location = location;
            isUsualModeChecked = false;
        }

        public boolean isUsualModeChecked() {
            return isUsualModeChecked;
        }

        public void setUsualModeChecked(boolean usualModeChecked) {
            isUsualModeChecked = usualModeChecked;
        }

        public LocationMD getLocation() {
            return location;
        }
    }
}
