// Stand-in for the seedling card SDK's com.oplus.pantanal.seedling.update.SeedlingCardOptions: how a card is shown.
package com.oplus.pantanal.seedling.update;

public class SeedlingCardOptions {
    private boolean milestone;
    private int grade;
    private int remindType;

    public void setMilestone(boolean milestone) {
        this.milestone = milestone;
    }

    public void setGrade(int grade) {
        this.grade = grade;
    }

    public void setRemindType(int remindType) {
        this.remindType = remindType;
    }

    @Override
    public String toString() {
        return "SeedlingCardOptions(milestone=" + milestone + ", grade=" + grade + ", remindType=" + remindType + ")";
    }
}
