package activity;

/**
 * The activity an ActivityHelper serves. AppCompatActivity already has the method, so an activity
 * only declares that it implements this.
 */
public interface ActivityHost {
    void onBackPressed();
}
