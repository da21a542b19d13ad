/*
 * Renders upload progress as a bracketed text bar and a percentage, computed from a byte total and
 * a running sum of progress.
 */
package io.mpos.accessories.miura;

/**
 * Text progress bar shown while files are uploaded to the terminal. Progress increases are added with addProgress(..).
 */
public final class ProgressBar {
    private final int barWidth;
    private int progress;
    private int total;

    public ProgressBar(int width) {
        // The rendered string is this many characters long: the two brackets plus barWidth - 2
        // fill characters.
        this.barWidth = width - 2;
    }

    public final void setTotal(int newTotal) {
        this.total = newTotal;
    }

    public final String renderProgressBar() {
        int percent = this.getPercent();
        int namedBarWidth = this.barWidth - 2;
        // For example, with width 20, total 200 and progress 50, barWidth is 18, giving 16 inner
        // columns at 25 percent. That yields four '=' characters, then '>' at column 4, then
        // eleven spaces.
        int basePercent = namedBarWidth * percent / 100;
        boolean totalOrMore = this.progress >= this.total;
        StringBuilder sb;
        (sb = new StringBuilder()).append("[");
        for (int i = 0; i < namedBarWidth; i++) {
            if (i < basePercent) {
                sb.append("=");
            } else if (i == basePercent) {
                sb.append(totalOrMore ? "=" : ">");
            } else {
                sb.append(" ");
            }
        }

        sb.append("]");
        return sb.toString();
    }

    public final String getPercentText() {
        int percent = this.getPercent();
        return Integer.toString(percent) + "%";
    }

    public final void addProgress(int progress) {
        this.progress += progress;
    }

    private int getPercent() {
        // A zero total, or progress past the total, counts as complete, which also avoids dividing
        // by zero.
        if (this.total == 0 || this.progress > this.total) {
            return 100;
        } else {
            int progress = this.progress;
            return progress * 100 / this.total;
        }
    }
}
