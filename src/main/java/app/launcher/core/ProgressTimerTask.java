/*
 * A timer task that reports extraction progress. It works like ByteProgressTask, but the byte
 * count comes from the static ArchiveReader.getExtractedBytes() instead of from the task itself.
 * Nothing is published while the task's total size is 0.
 */
package app.launcher.core;

import app.logging.ArchiveReader;

import java.util.TimerTask;

public class ProgressTimerTask extends TimerTask {

        @Override
        public void run() {
            if (Launcher.ArchiveExtractTask.getTotalSize(this.task) > 0) {
                // For example, 300 extracted bytes of a 1200-byte total gives 300 * 100 / 1200 =
                // 25.
                Launcher.ArchiveExtractTask.setProgressPercent(this.task, (int) ((ArchiveReader.getExtractedBytes() * 100) / Launcher.ArchiveExtractTask.getTotalSize(this.task)));
                Launcher.ArchiveExtractTask.publishExtractProgress(this.task, new Integer[]{Launcher.ArchiveExtractTask.getProgressPercent(this.task)});
            }
        }
        public final Launcher.ArchiveExtractTask task;
    public ProgressTimerTask(Launcher.ArchiveExtractTask task)
    {
        super();
        this.task = task;
    }
}
