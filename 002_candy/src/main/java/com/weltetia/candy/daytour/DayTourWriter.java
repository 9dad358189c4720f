/*
 * Mirrors day tours from a remote archive into a local folder tree and keeps per-tour, per-day,
 * per-vehicle and list files in step. The file formats are left to subclasses through the abstract
 * load and update hooks. run first prunes the subclass's DayTourTree against the files on disk. It
 * then loops forever: each pass refreshes fleet data, the remote vehicle list and the publication
 * time, and writes the modified entries of up to seven days. After each day it rewrites the list
 * files and records the written entries in the mirror. A pass that writes nothing sleeps for a
 * minute before the next one.
 */
package com.weltetia.candy.daytour;

import com.weltetia.candy.data.DataArchive;
import com.weltetia.candy.data.fleet.FleetData;
import com.weltetia.candy.data.fleet.VehicleFinder;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Day;
import com.weltetia.candy.util.Feedback;
import com.weltetia.candy.util.Files;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

public abstract class DayTourWriter implements Runnable
{
    /**
     * Limit on days with written entries per pass; after the seventh such day, run starts a new
     * pass so fleet data and the vehicle list are refreshed before it continues.
     */
    private static final int DAY_ITERATION_COUNTER = 7;

    /**
     * Static, so every writer in the process reports through the same Feedback instance.
     */
    public static Feedback feedback = new Feedback();

    private final DayTourArchiveMirror mirror;

    private final DayTourArchive remoteArchive;

    protected VehicleList remoteVehicleList;

    private final DataArchive fleetDataArchive;

    private FleetData fleetData = null;

    private final DayListFile dayListFile;

    private final VehicleListFile vehicleListFile;

    /**
     * Set at construction and reset at the start of every pass; subclasses read it through
     * getPublicationTime while writing files.
     */
    private Date publicationTime = new Date();

    /**
     * Starts as an empty finder, so the list files can still be written when no fleet archive is
     * given or it never loads.
     */
    protected VehicleFinder vehicleFinder = new VehicleFinder();

    private static final FileFilter FOLDER_FILTER = new FileFilter()
    {
        @Override
        public boolean accept(File file)
        {
            return file.isDirectory();
        }
    };

    protected DayTourWriter(String name, File rootFolder, DataArchive fleetDataArchive,
        DayTourArchive remoteArchive, Day firstDay, Day lastDay)
        throws CandyException
    {
        // A missing bound is shown as a placeholder in the log line.
        feedback.emit(Feedback.Level.INFORMATION, "Init "
            + (firstDay == null ? "??:??:??" : firstDay) + " - "
            + (lastDay == null ? "??:??:??" : lastDay));

        this.mirror = new DayTourArchiveMirror(rootFolder, firstDay, lastDay);

        this.remoteArchive = remoteArchive;

        // Fetched here so subclass hooks called before the first pass already see a list; run
        // fetches it again each pass.
        this.remoteVehicleList = this.remoteArchive.listVehicles();

        this.fleetDataArchive = fleetDataArchive;

        this.dayListFile = new DayListFile(name);

        this.vehicleListFile = new VehicleListFile(name);
    }

    /**
     * Clears the mirror's record for the day first, then the local folder, the tree entries and
     * finally the day file. list returns an array, so removing tours while looping over it is
     * allowed.
     */
    protected final void deleteDay(Day day)
    {
        mirror.deleteDay(remoteArchive, day);

        Files.removeRecursivly(getDayFolder(day));

        for (DayTour dayTour : getDayTourTree().list(day))
        {
            getDayTourTree().remove(dayTour);
        }

        getDayFile(day).delete();
    }

    /**
     * Writes only the tour file; vehicle, day and list files are left as they are, and a
     * CandyException reaches the caller.
     */
    public final void dump(DayTour dayTour)
        throws CandyException
    {
        feedback.emit(Feedback.Level.INFORMATION, "Dump " + dayTour);

        this.loadFleetData();

        this.updateDayTour(dayTour);

        feedback.emit(Feedback.Level.INFORMATION, "Dump " + dayTour + " OK");
    }

    private File getDayFile(Day day)
    {
        return new File(this.mirror.getRootFolder(), DayTourArchive.getDayFileName(day));
    }

    private File getDayFolder(Day day)
    {
        return new File(this.mirror.getRootFolder(), day.toFilenameString());
    }

    protected abstract DayTourTree<?> getDayTourTree();

    protected final Date getPublicationTime()
    {
        return this.publicationTime;
    }

    public final File getRootFolder()
    {
        return mirror.getRootFolder();
    }

    private File getVehicleFile(String vehicleId)
    {
        return new File(this.mirror.getRootFolder(), DayTourArchive
            .getVehicleFileName(vehicleId));
    }

    /**
     * Search for all days in local directory.
     * 
     * @return List of all days
     */
    protected Day[] listDays()
    {
        TreeSet<Day> daySet = new TreeSet<Day>();

        // Only folders are considered, and a folder whose name fails Day.parseDay is skipped
        // rather than aborting the scan.
        for (File dayFolder : this.mirror.getRootFolder().listFiles(FOLDER_FILTER))
        {
            try
            {
                String dayString = dayFolder.getName();

                Day day = Day.parseDay(dayString);

                daySet.add(day);
            }
            catch (CandyException e)
            {
                continue;
            }
        }

        return daySet.toArray(new Day[0]);
    }

    private void load()
    {
        Day[] days = this.listDays();

        // The TreeSet sorted the days ascending, so walking the array backwards loads the newest
        // day first.
        for (int dayIndex = days.length - 1; dayIndex >= 0; --dayIndex)
        {
            Day day = days[dayIndex];
            try
            {
                this.loadDay(day);
                feedback.emit(Feedback.Level.INFORMATION, "Day " + day + " Load OK");
            }
            catch (CandyException e)
            {
                // A day that failed to load is dropped from the tree so the steps below and the
                // list files ignore it.
                this.getDayTourTree().remove(day);
                StringBuilder sb = new StringBuilder();
                sb.append("Day ").append(day);
                sb.append(" Load ERROR ").append(e.getMessage());
                feedback.emit(Feedback.Level.ERROR, sb.toString());
            }
        }

        // Second step: a tour that the tree holds but whose file is missing from its day folder is
        // removed. The day file is then rewritten once for that day.
        for (Day day : this.getDayTourTree().listDays())
        {
            File dayFolder = this.getDayFolder(day);

            boolean isDirty = false;

            for (DayTour dayTour : this.getDayTourTree().list(day))
            {
                File file = new File(dayFolder, DayTourArchive.getDayTourFileName(dayTour));
                if (!file.isFile())
                {
                    isDirty = true;
                    this.getDayTourTree().remove(dayTour);
                    feedback.emit(Feedback.Level.INFORMATION, "DayTour " + dayTour + " deleted");
                }
            }

            if (isDirty)
            {
                this.updateDay(day);
            }
        }

        // Rewrites each vehicle file from the pruned tree; a vehicle whose file cannot be written
        // is removed from the tree entirely.
        for (String vehicleId : this.getDayTourTree().listVehicleIds())
        {
            try
            {
                boolean isUpdated = this.updateVehicle(vehicleId);

                if (isUpdated)
                {
                    feedback.emit(Feedback.Level.INFORMATION, "Vehicle " + vehicleId + " updated");
                }
                else
                {
                    feedback.emit(Feedback.Level.INFORMATION, "Vehicle " + vehicleId + " OK");
                }
            }
            catch (CandyException e)
            {
                feedback.emit(Feedback.Level.ERROR, "Vehicle " + vehicleId + " ERROR "
                    + e.getMessage());
                this.getDayTourTree().remove(vehicleId);
            }
        }

        this.updateDayTourLists();
    }

    private final void loadDay(Day day)
        throws CandyException
    {
        this.loadDay(getDayFile(day), day);
    }

    protected abstract void loadDay(File dayFile, Day day)
        throws CandyException;

    protected void loadExternalData()
    {
    }

    /**
     * Reloads only when the archive's version number differs from the loaded one; with no archive
     * the empty vehicle finder stays.
     */
    private void loadFleetData()
    {
        if (this.fleetDataArchive == null)
        {
            return;
        }

        try
        {
            if (this.fleetData != null)
            {
                if (this.fleetData.getVersionNumber() == this.fleetDataArchive.getVersion()
                    .getNumber())
                {
                    return;
                }
            }

            // A CandyException from here on is swallowed. Fields assigned before the failing step
            // keep their new values, and the rest keep their old ones.
            this.fleetData = new FleetData(this.fleetDataArchive);

            feedback.emit(Feedback.Level.INFORMATION, FleetData.TYPE + " "
                + this.fleetData.getVersionNumber());

            this.vehicleFinder = this.fleetData.getVehicleFinder();

            feedback.emit(Feedback.Level.INFORMATION, "Read " + this.vehicleFinder.getSize()
                + " vehicles");

            // The subclass hook runs only after vehicleFinder already points at the new data.
            this.loadFleetData(this.fleetData);
        }
        catch (CandyException e)
        {
        }
    }

    protected void loadFleetData(FleetData fleetData)
    {
    }

    /**
     * Deleting first means the subclass's loadDay starts from an empty day with no folder, file or
     * tree entries left.
     */
    protected final void reloadDay(Day day)
        throws CandyException
    {
        this.deleteDay(day);

        this.loadDay(getDayFile(day), day);
    }

    @Override
    public final void run()
    {
        // Fleet data is loaded before load so the list files it writes can use the vehicle finder;
        // the mirror loads its own state only after the local files are reconciled.
        this.loadFleetData();

        this.load();

        this.mirror.load();

        while (true)
        {
            this.loadFleetData();

            this.remoteVehicleList = this.remoteArchive.listVehicles();

            this.publicationTime = new Date();

            this.loadExternalData();

            TreeSet<Day> dirtyDays = new TreeSet<Day>();

            Day[] days = this.mirror.listDays(this.remoteArchive);

            // Walks the mirror's day array from its end, stopping early once the day limit is
            // reached.
            for (int i = days.length - 1; i >= 0; --i)
            {
                Day day = days[i];

                BaseEntry[] baseEntries = this.mirror.listModifiedBaseEntries(this.remoteArchive,
                    day);

                // Days without modified entries cost nothing and do not count toward the limit.
                if (baseEntries.length <= 0)
                {
                    continue;
                }

                BaseEntry[] writtenEntries = this.updateDayTours(day, baseEntries);

                this.updateDayTourLists();

                feedback.emit(Feedback.Level.INFORMATION, "Mirror " + day);

                // The mirror records the entries only after this day's tours, vehicle files and
                // list files have been written. A tour that failed is left out, so the next pass
                // takes it again.
                this.mirror.update(writtenEntries);

                // A day whose tours all failed does not count, so the pass can end in the pause
                // below and try them again after it.
                if (writtenEntries.length > 0)
                {
                    dirtyDays.add(day);
                }

                // Breaking here ends the pass early; the remaining days are taken up in the next
                // pass.
                if (dirtyDays.size() >= DAY_ITERATION_COUNTER)
                {
                    break;
                }
            }

            if (!dirtyDays.isEmpty())
            {
                feedback.emit(Feedback.Level.INFORMATION, "Mirror " + dirtyDays.first() + " - "
                    + dirtyDays.last() + " done " + dirtyDays.size() + " days");
            }
            else
            {
                // Nothing was written in this pass, so the thread waits a minute before polling
                // the remote archive again.
                feedback.emit(Feedback.Level.INFORMATION, "Mirror ????-??-?? - ????-??-?? done");

                try
                {
                    System.gc();
                    Thread.sleep(1000 * 60);
                }
                catch (InterruptedException e)
                {
                    // An interrupt is rethrown unchecked, which ends run and so the mirroring
                    // thread.
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * A day file that fails to be written leads to the day being removed from the tree, so later
     * list files leave it out.
     */
    private final void updateDay(Day day)
    {
        File file = getDayFile(day);
        try
        {
            boolean isUpdated = this.updateDay(file, day);

            if (isUpdated)
            {
                feedback.emit(Feedback.Level.INFORMATION, "Day " + day + " updated");
            }
            else
            {
                feedback.emit(Feedback.Level.INFORMATION, "Day " + day + " OK");
            }
        }
        catch (CandyException e)
        {
            feedback.emit(Feedback.Level.ERROR, "Day " + day + " ERROR " + e.getMessage());
            this.getDayTourTree().remove(day);
        }
    }

    protected abstract boolean updateDay(File dayFile, Day day)
        throws CandyException;

    /**
     * mkdir has no effect when the folder already exists. The folder is deleted again if it ends
     * up empty after either success or failure, so a failed first tour of a day leaves no empty
     * folder behind.
     */
    private final boolean updateDayTour(DayTour dayTour)
        throws CandyException
    {
        File dayFolder = getDayFolder(dayTour.getDay());

        boolean ret = false;

        try
        {
            dayFolder.mkdir();

            File file = new File(dayFolder, DayTourArchive.getDayTourFileName(dayTour));

            ret = this.updateDayTour(file, dayTour);

            if (dayFolder.list().length == 0)
            {
                dayFolder.delete();
            }
        }
        catch (CandyException e)
        {
            if (dayFolder.list().length == 0)
            {
                dayFolder.delete();
            }

            throw e;
        }

        return ret;
    }

    protected abstract boolean updateDayTour(File dayTourFile, DayTour dayTour)
        throws CandyException;

    private void updateDayTourLists()
    {
        boolean isUpdated = this.dayListFile.store(this.mirror.getRootFolder(),
            this.getDayTourTree(), this.vehicleFinder);

        if (isUpdated)
        {
            feedback.emit(Feedback.Level.INFORMATION, "Day List updated");
        }
        else
        {
            feedback.emit(Feedback.Level.INFORMATION, "Day List OK");
        }

        isUpdated = this.vehicleListFile.store(this.mirror.getRootFolder(),
            this.getDayTourTree(), this.vehicleFinder);
        if (isUpdated)
        {
            feedback.emit(Feedback.Level.INFORMATION, "Vehicle List updated");
        }
        else
        {
            feedback.emit(Feedback.Level.INFORMATION, "Vehicle List OK");
        }
    }

    /**
     * Failed tours are matched with List.contains, that is by equals. Tours of another day are
     * skipped rather than failed, so their entries are returned as written.
     */
    private final BaseEntry[] updateDayTours(Day day, BaseEntry... baseEntries)
    {
        DayTour[] dayTours = new DayTour[baseEntries.length];
        for (int j = 0; j < baseEntries.length; ++j)
        {
            dayTours[j] = baseEntries[j].getDayTour();
        }

        List<DayTour> failedDayTours = this.updateDayTours(day, dayTours);

        List<BaseEntry> writtenEntries = new ArrayList<BaseEntry>();
        for (BaseEntry baseEntry : baseEntries)
        {
            if (!failedDayTours.contains(baseEntry.getDayTour()))
            {
                writtenEntries.add(baseEntry);
            }
        }
        return writtenEntries.toArray(new BaseEntry[0]);
    }

    /**
     * Tours whose day differs from day are skipped. A vehicle file is rewritten only when its tour
     * changed. The day file is rewritten once at the end, even when nothing changed. Returns the
     * tours that failed to be written.
     */
    protected final List<DayTour> updateDayTours(Day day, DayTour... dayTours)
    {
        List<DayTour> failedDayTours = new ArrayList<DayTour>();
        for (int i = 0; i < dayTours.length; ++i)
        {
            DayTour dayTour = dayTours[i];

            if (!day.equals(dayTour.getDay()))
            {
                continue;
            }

            // Number of tours still after this one, for the log. Example: with 5 tours the first
            // logs 4 and the last logs 0.
            int counter = dayTours.length - i - 1;
            try
            {
                boolean isUpdated = this.updateDayTour(dayTour);
                // An unchanged tour skips the vehicle file, since only a changed tour can alter
                // it.
                if (!isUpdated)
                {
                    feedback.emit(Feedback.Level.INFORMATION, "DayTour (" + counter + ") "
                        + dayTour + " OK");
                    continue;
                }
                else
                {
                    feedback.emit(Feedback.Level.INFORMATION, "DayTour (" + counter + ") "
                        + dayTour + " updated");
                }
            }
            catch (CandyException e)
            {
                feedback.emit(Feedback.Level.ERROR, "DayTour (" + counter + ") " + dayTour
                    + " ERROR " + e.getMessage());

                failedDayTours.add(dayTour);

                continue;
            }

            String vehicleId = dayTour.getVehicleId();

            try
            {
                this.updateVehicle(vehicleId);
            }
            catch (CandyException e)
            {
                feedback.emit(Feedback.Level.ERROR, "Vehicle " + vehicleId + " ERROR "
                    + e.getMessage());
                // After a vehicle file fails, the vehicle's tours leave the tree, so the day file
                // written below and the next list files no longer include them.
                this.getDayTourTree().remove(vehicleId);
            }
        }

        this.updateDay(day);

        return failedDayTours;
    }

    protected abstract boolean updateVehicle(File vehicleFile, String vehicleId)
        throws CandyException;

    /**
     * Resolves the vehicle's file under the root folder and hands it to the subclass hook.
     */
    private final boolean updateVehicle(String vehicleId)
        throws CandyException
    {
        File file = this.getVehicleFile(vehicleId);
        return this.updateVehicle(file, vehicleId);
    }
}
