package palio;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import palio.connectors.SQLPalioConnector;

/**
 * Harmonogram zadań instancji (P_TASKS): obiekt każdego aktywnego zadania wykonywany od daty początku co okres
 * (PERIOD w milisekundach; bez okresu raz, o ile data początku jeszcze nie minęła). Każde wykonanie idzie
 * we własnym wątku z Current typu scheduler; zadanie, którego wykonanie jeszcze trwa, czeka na kolejny okres.
 * To, co obiekt wypisze, trafia do logu instancji.
 */
public final class Scheduler {

    private final Instance instance;
    private Timer timer;
    /** Wątek trwającego wykonania według ID zadania. */
    private final Map<Long, Thread> running = new HashMap<Long, Thread>();

    Scheduler(final Instance instance) {
        this.instance = instance;
    }

    /** Czyta zadania z repozytorium na nowo i planuje aktywne; trwające wykonania biegną dalej. */
    public synchronized void reload() {
        cancel();
        final SQLPalioConnector connector = instance.getConnector("palio") instanceof SQLPalioConnector
                ? instance.getDataConnector() : null;
        if (connector == null) {
            return;
        }
        final java.util.List rows;
        try {
            rows = connector.read("select ID, NAME, OBJECT_ID, START_DATE, PERIOD from P_TASKS where ACTIVE = 'Y'",
                    null);
        } catch (PalioException e) {
            Logger.error(instance, "Cannot read the tasks", e);
            return;
        }
        timer = new Timer("jPALIO - " + instance.getName() + " - scheduler", true);
        final long now = System.currentTimeMillis();
        for (Iterator i = rows.iterator(); i.hasNext();) {
            final Object[] row = (Object[]) i.next();
            final Long id = ((Number) row[0]).longValue();
            final String name = (String) row[1];
            if (row[2] == null) {
                Logger.error(instance, "Task " + name + " has no object");
                continue;
            }
            final Long object = ((Number) row[2]).longValue();
            final long period = row[4] != null ? ((Number) row[4]).longValue() : 0;
            long start = row[3] != null ? ((Date) row[3]).getTime() : now;
            if (start < now && period > 0) {
                start += ((now - start) / period + 1) * period;
            } else if (start < now && row[3] != null) {
                continue;
            }
            final TimerTask task = new TimerTask() {
                public void run() {
                    launch(id, name, object);
                }
            };
            if (period > 0) {
                timer.schedule(task, new Date(start), period);
            } else {
                timer.schedule(task, new Date(start));
            }
        }
    }

    private synchronized void launch(final Long id, final String name, final Long object) {
        final Thread previous = running.get(id);
        if (previous != null && previous.isAlive()) {
            return;
        }
        final Thread thread = new Thread("jPALIO - " + instance.getName() + " - task " + id + " " + name) {
            public void run() {
                try {
                    execute(name, object);
                } finally {
                    synchronized (Scheduler.this) {
                        if (running.get(id) == this) {
                            running.remove(id);
                        }
                    }
                }
            }
        };
        thread.setDaemon(true);
        running.put(id, thread);
        thread.start();
    }

    private void execute(final String name, final Long object) {
        final StringWriter output = new StringWriter();
        Instance.setCurrent(new Current(instance, null, null, new PrintWriter(output), null, "scheduler"));
        try {
            instance.getObject(object).execute(null);
        } catch (ThreadDeath e) {
            Logger.info(instance, "Task " + name + " stopped");
        } catch (Throwable e) {
            Logger.error(instance, "Task " + name + " failed", e);
        } finally {
            Instance.setCurrent(null);
            if (!output.toString().isBlank()) {
                Logger.info(instance, "Task " + name + ": " + output.toString().trim());
            }
        }
    }

    /** null, gdy zadanie nie jest wykonywane, a w trakcie wykonania {Thread.State, StackTraceElement[]} jego wątku. */
    public synchronized Object[] getState(final Long id) {
        final Thread thread = running.get(id);
        return thread != null && thread.isAlive() ? new Object[]{thread.getState(), thread.getStackTrace()} : null;
    }

    /** Przerywa trwające wykonanie zadania; wątek, który nie skończy się w ciągu sekundy, zatrzymuje. */
    @SuppressWarnings({"deprecation", "removal"})
    public void stop(final Long id) throws InterruptedException {
        final Thread thread;
        synchronized (this) {
            thread = running.get(id);
        }
        if (thread != null) {
            thread.interrupt();
            thread.join(1000);
            if (thread.isAlive()) {
                thread.stop();
            }
        }
    }

    /** Kończy planowanie i przerywa trwające wykonania (instancja zastąpiona lub serwer zatrzymany). */
    public synchronized void close() {
        cancel();
        for (Iterator i = running.values().iterator(); i.hasNext();) {
            ((Thread) i.next()).interrupt();
        }
    }

    private void cancel() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
