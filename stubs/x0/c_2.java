// Stand-in for the COUI card-instruction library's instruction item under its shrunk name x0.c_2 (i() = title, h() = summary).
package x0;

public class c_2 {
    String title;
    String summary;

    public void i(String title) {
        this.title = title;
    }

    public void h(String summary) {
        this.summary = summary;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }
}
