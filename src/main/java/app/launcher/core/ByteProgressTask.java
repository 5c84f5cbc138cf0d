package app.launcher.core;

import java.util.TimerTask;

public class ByteProgressTask extends TimerTask {

        @Override
        public void run() {
            if (Launcher.ArchiveExtractTask.getTotalSize(this.task) > 0) {
                Launcher.ArchiveExtractTask archivetask = this.task;
                Launcher.ArchiveExtractTask.setProgressPercent(archivetask, (int) ((Launcher.ArchiveExtractTask.getWrittenBytes(archivetask) * 100) / Launcher.ArchiveExtractTask.getTotalSize(this.task)));
                Launcher.ArchiveExtractTask archivetask1 = this.task;
                Launcher.ArchiveExtractTask.publishExtractProgress(archivetask1, new Integer[]{Integer.valueOf(Launcher.ArchiveExtractTask.getProgressPercent(archivetask1))});
            }
        }
        public final Launcher.ArchiveExtractTask task;
    public ByteProgressTask(Launcher.ArchiveExtractTask task)
    {
        super();
        this.task = task;
    }
}
