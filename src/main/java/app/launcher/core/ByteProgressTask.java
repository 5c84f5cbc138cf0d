/*
 * A timer task that turns an extract task's written-byte count into a whole percentage and
 * publishes it. It skips the update while the total size is 0, which also avoids dividing by zero.
 */
package app.launcher.core;

import java.util.TimerTask;

public class ByteProgressTask extends TimerTask {

        @Override
        public void run() {
            if (Launcher.ArchiveExtractTask.getTotalSize(this.task) > 0) {
                // Multiplying before dividing keeps small fractions. For example, 512 written of
                // 2048 gives 51200 / 2048 = 25.
                Launcher.ArchiveExtractTask.setProgressPercent(this.task, (int) ((Launcher.ArchiveExtractTask.getWrittenBytes(this.task) * 100) / Launcher.ArchiveExtractTask.getTotalSize(this.task)));
                Launcher.ArchiveExtractTask.publishExtractProgress(this.task, new Integer[]{Launcher.ArchiveExtractTask.getProgressPercent(this.task)});
            }
        }
        public final Launcher.ArchiveExtractTask task;
    public ByteProgressTask(Launcher.ArchiveExtractTask task)
    {
        super();
        this.task = task;
    }
}
