package app.launcher.core;

import app.logging.ArchiveReader;

import java.util.TimerTask;

public class ProgressTimerTask extends TimerTask {

        @Override
        public void run() {
            if (Launcher.ArchiveExtractTask.getTotalSize(this.task) > 0) {
                Launcher.ArchiveExtractTask.setProgressPercent(this.task, (int) ((ArchiveReader.getExtractedBytes().longValue() * 100) / Launcher.ArchiveExtractTask.getTotalSize(this.task)));
                Launcher.ArchiveExtractTask archivetask = this.task;
                Launcher.ArchiveExtractTask.publishExtractProgress(archivetask, new Integer[]{Integer.valueOf(Launcher.ArchiveExtractTask.getProgressPercent(archivetask))});
            }
        }
        public final Launcher.ArchiveExtractTask task;
    public ProgressTimerTask(Launcher.ArchiveExtractTask task)
    {
        super();
        this.task = task;
    }
}
