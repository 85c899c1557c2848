/*
 * Holds a player's summed combat totals and completion counts as read-only values;
 * DataStorage.getPlayerProfileAsync builds one from the player's participant_stats rows.
 */
package com.example.mythicdungeons.data;

public class PlayerProfile {
    private final int totalKills;
    private final int totalDeaths;
    private final double totalDamageDealt;
    private final double totalDamageTaken;

    /**
     * getPlayerProfileAsync fills completions with the number of the player's participant_stats
     * rows, one per recorded run.
     */
    private final int completions;
    private final int hardCompletions;

    public PlayerProfile(int totalKills, int totalDeaths, double totalDamageDealt, double totalDamageTaken,
                         int completions, int hardCompletions) {
        this.totalKills = totalKills;
        this.totalDeaths = totalDeaths;
        this.totalDamageDealt = totalDamageDealt;
        this.totalDamageTaken = totalDamageTaken;
        this.completions = completions;
        this.hardCompletions = hardCompletions;
    }

    public int getTotalKills() { return totalKills; }
    public int getTotalDeaths() { return totalDeaths; }
    public double getTotalDamageDealt() { return totalDamageDealt; }
    public double getTotalDamageTaken() { return totalDamageTaken; }

    public int getCompletions() { return completions; }
    public int getHardCompletions() { return hardCompletions; }
}
