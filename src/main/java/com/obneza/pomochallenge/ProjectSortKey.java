/*
 * Holds sort data for one project; compareTo puts higher scores first, so score 5 sorts before 3.
 */
package com.obneza.pomochallenge;

class ProjectSortKey implements Comparable<ProjectSortKey> {
    int roundedDuration;
    int score;
    int projectId;
    int position;
    int parentId;
    int childScore;
    String label;

    @Override
    public int compareTo(ProjectSortKey another) {
        return another.score - this.score;
    }
}
