/*
 * Persists dungeon runs, parties, tokens, achievements and per-player stats in one SQLite file
 * inside the plugin's data folder. initialize opens the connection and creates the tables. The
 * read and write methods reach the database through getConnection, which reopens the shared
 * connection if it was never opened or has been closed. Writes are handed to runAsync as
 * fire-and-forget Bukkit async tasks, and reads go to supplyAsync, which returns a
 * CompletableFuture; getTokens, trySpendTokens, getPartyMembers and hasAchievement instead query
 * on the caller's thread. SQL errors are logged and turned into defaults (0, false, empty lists)
 * rather than thrown.
 */
package com.example.mythicdungeons.data;

import com.example.mythicdungeons.dungeon.DungeonTier;
import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.party.Party;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class DataStorage {

    private final JavaPlugin plugin;
    private final File databaseFile;
    /**
     * One connection shared by every task; it is null until initialize or getConnection opens it,
     * and close sets it back to null.
     */
    private Connection connection;

    public DataStorage(JavaPlugin plugin) {
        this.plugin = plugin;
        this.databaseFile = new File(plugin.getDataFolder(), "mythicdungeons.db");
    }

    /**
     * Call this before the other methods so the tables exist. A failure here is only logged and
     * leaves connection null; the first later call then opens a connection through getConnection
     * without creating any tables.
     */
    public synchronized void initialize() {
        try {
            if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
                plugin.getLogger().warning("Could not create plugin data folder.");
            }
            // Loads the SQLite JDBC driver class so DriverManager can resolve the jdbc:sqlite URL.
            Class.forName("org.sqlite.JDBC");
            connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getAbsolutePath());
            // Each statement commits on its own, and no method here groups several writes into one
            // transaction.
            connection.setAutoCommit(true);
            createTables();
        } catch (Exception ex) {
            plugin.getLogger().log(Level.SEVERE, "Failed to initialize SQLite storage.", ex);
        }
    }

    /**
     * Every statement uses IF NOT EXISTS, so running this at each startup leaves existing tables,
     * rows and indexes untouched.
     */
    private void createTables() throws SQLException {
        try (Statement st = connection.createStatement()) {
            st.executeUpdate("CREATE TABLE IF NOT EXISTS dungeons (" +
                    "id TEXT PRIMARY KEY," +
                    "tier TEXT NOT NULL," +
                    "createdTime INTEGER NOT NULL," +
                    "status TEXT NOT NULL," +
                    "partyID TEXT NOT NULL" +
                    ")");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS parties (" +
                    "partyID TEXT PRIMARY KEY," +
                    "leader TEXT NOT NULL," +
                    "members TEXT NOT NULL" +
                    ")");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS completions (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "partyID TEXT NOT NULL," +
                    "dungeonID TEXT NOT NULL," +
                    "tier TEXT NOT NULL," +
                    "time INTEGER NOT NULL," +
                    "deaths INTEGER NOT NULL," +
                    "completedAt INTEGER NOT NULL" +
                    ")");
            // Gets one row per completion, not only a party's best time; the readers pick the best
            // times with ORDER BY or MIN.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS leaderboards (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "tier TEXT NOT NULL," +
                    "partyID TEXT NOT NULL," +
                    "completionTime INTEGER NOT NULL," +
                    "recordedAt INTEGER NOT NULL" +
                    ")");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS tokens (" +
                    "player TEXT PRIMARY KEY," +
                    "amount INTEGER NOT NULL" +
                    ")");
            // The composite primary key lets a player hold each achievement only once, which
            // grantAchievement relies on through INSERT OR IGNORE.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS achievements (" +
                    "player TEXT NOT NULL," +
                    "achievement TEXT NOT NULL," +
                    "unlockedAt INTEGER NOT NULL," +
                    "PRIMARY KEY (player, achievement)" +
                    ")");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS participant_stats (" +
                    "dungeonID TEXT NOT NULL, " +
                    "player TEXT NOT NULL, " +
                    "tier TEXT NOT NULL, " +
                    "kills INTEGER NOT NULL, " +
                    "deaths INTEGER NOT NULL, " +
                    "damageDealt REAL NOT NULL, " +
                    "damageTaken REAL NOT NULL, " +
                    "completedAt INTEGER NOT NULL" +
                    ")");
            // Fits getLeaderboardAsync and getTopPartiesThisWeekAsync, which filter on tier and
            // order by completion time.
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_leaderboards_tier_time ON leaderboards(tier, completionTime)");
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_completions_tier_time ON completions(tier, time)");
            // Serves the per-player SUM query in getPlayerProfileAsync.
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_participant_player ON participant_stats(player)");
        }
    }

    /**
     * The finally block sets the field to null even when close throws, so getConnection opens a
     * fresh connection on the next use.
     */
    public synchronized void close() {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.WARNING, "Failed closing database connection.", ex);
        } finally {
            connection = null;
        }
    }

    /**
     * synchronized covers only the check and the opening of the connection; the caller then uses
     * the returned Connection outside this lock. A connection reopened here does not run
     * createTables.
     */
    private synchronized Connection getConnection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getAbsolutePath());
        }
        return connection;
    }

    /**
     * INSERT OR REPLACE is keyed on id, so saving the same instance again overwrites its row and
     * resets status to ACTIVE.
     */
    public void saveDungeonCreated(DungeonInstance instance) {
        runAsync(() -> {
            String sql = "INSERT OR REPLACE INTO dungeons(id, tier, createdTime, status, partyID) VALUES(?,?,?,?,?)";
            try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
                ps.setString(1, instance.getInstanceId());
                ps.setString(2, instance.getTier().name());
                ps.setLong(3, instance.getCreatedTime());
                ps.setString(4, "ACTIVE");
                ps.setString(5, instance.getPartyId().toString());
                ps.executeUpdate();
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Failed to save dungeon creation.", ex);
            }
        });
    }

    /**
     * If no row has this id, the UPDATE changes nothing and no error is logged.
     */
    public void updateDungeonStatus(String instanceId, String status) {
        runAsync(() -> {
            String sql = "UPDATE dungeons SET status = ? WHERE id = ?";
            try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
                ps.setString(1, status);
                ps.setString(2, instanceId);
                ps.executeUpdate();
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Failed to update dungeon status.", ex);
            }
        });
    }

    public void saveParty(Party party) {
        runAsync(() -> {
            // Members are stored as one comma-separated string of UUIDs, for example
            // "<uuid1>,<uuid2>" for two members; getPartyMembers parses this format back.
            StringJoiner joiner = new StringJoiner(",");
            for (UUID member : party.getMembers()) {
                joiner.add(member.toString());
            }
            // REPLACE swaps the whole row, so the stored leader and member list match the party as
            // it was when the task ran.
            String sql = "INSERT OR REPLACE INTO parties(partyID, leader, members) VALUES(?,?,?)";
            try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
                ps.setString(1, party.getPartyId().toString());
                ps.setString(2, party.getLeader().toString());
                ps.setString(3, joiner.toString());
                ps.executeUpdate();
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Failed to save party.", ex);
            }
        });
    }

    public void removeParty(UUID partyId) {
        runAsync(() -> {
            String sql = "DELETE FROM parties WHERE partyID = ?";
            try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
                ps.setString(1, partyId.toString());
                ps.executeUpdate();
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Failed to remove party.", ex);
            }
        });
    }

    public void recordCompletion(DungeonInstance instance) {
        runAsync(() -> {
            // now and elapsed are read once, so the completion row and the leaderboard row carry
            // identical values.
            long now = System.currentTimeMillis();
            long elapsed = instance.getElapsedSeconds();
            try (PreparedStatement ps = getConnection().prepareStatement(
                    "INSERT INTO completions(partyID, dungeonID, tier, time, deaths, completedAt) VALUES(?,?,?,?,?,?)")) {
                ps.setString(1, instance.getPartyId().toString());
                ps.setString(2, instance.getInstanceId());
                ps.setString(3, instance.getTier().name());
                ps.setLong(4, elapsed);
                ps.setInt(5, instance.getDeathCount());
                ps.setLong(6, now);
                ps.executeUpdate();
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Failed to save completion.", ex);
            }

            // This runs even if the completions insert failed; the two inserts are independent and
            // share no transaction.
            try (PreparedStatement ps = getConnection().prepareStatement(
                    "INSERT INTO leaderboards(tier, partyID, completionTime, recordedAt) VALUES(?,?,?,?)")) {
                ps.setString(1, instance.getTier().name());
                ps.setString(2, instance.getPartyId().toString());
                ps.setLong(3, elapsed);
                ps.setLong(4, now);
                ps.executeUpdate();
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Failed to save leaderboard entry.", ex);
            }
        });
    }

    public void saveParticipantStats(String dungeonId, UUID playerId, String tier,
                                     int kills, int deaths, double damageDealt, double damageTaken) {
        runAsync(() -> {
            String sql = "INSERT INTO participant_stats (dungeonID, player, tier, kills, deaths, damageDealt, damageTaken, completedAt) VALUES (?,?,?,?,?,?,?,?)";
            try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
                ps.setString(1, dungeonId);
                ps.setString(2, playerId.toString());
                ps.setString(3, tier);
                ps.setInt(4, kills);
                ps.setInt(5, deaths);
                ps.setDouble(6, damageDealt);
                ps.setDouble(7, damageTaken);
                // completedAt is stamped when the async task runs, not when the method was called.
                ps.setLong(8, System.currentTimeMillis());
                ps.executeUpdate();
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Failed to save participant stats.", ex);
            }
        });
    }

    public CompletableFuture<PlayerProfile> getPlayerProfileAsync(UUID playerId) {
        return supplyAsync(() -> {
            int totalKills = 0;
            int totalDeaths = 0;
            int completions = 0;
            int hardCompletions = 0;
            double totalDamageDealt = 0.0;
            double totalDamageTaken = 0.0;

            // Load combat stats across all recorded dungeon runs
            String statsSQL = "SELECT SUM(kills) as k, SUM(deaths) as d, SUM(damageDealt) as dd, SUM(damageTaken) as dt, COUNT(*) as c FROM participant_stats WHERE player = ?";
            try (PreparedStatement ps = getConnection().prepareStatement(statsSQL)) {
                ps.setString(1, playerId.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        totalKills = rs.getInt("k");
                        totalDeaths = rs.getInt("d");
                        totalDamageDealt = rs.getDouble("dd");
                        totalDamageTaken = rs.getDouble("dt");
                        // c counts the player's participant_stats rows, one per saved run.
                        completions = rs.getInt("c");
                    }
                }
            } catch (SQLException ex) {
                // On error the profile is still returned, built from whatever totals were read
                // before the failure, usually all zeros.
                plugin.getLogger().log(Level.WARNING, "Failed to load player profile.", ex);
            }

            return new PlayerProfile(totalKills, totalDeaths, totalDamageDealt, totalDamageTaken, completions, hardCompletions);
        });
    }

    public CompletableFuture<List<LeaderboardEntry>> getLeaderboardAsync(DungeonTier tier, int limit) {
        return supplyAsync(() -> {
            ArrayList<LeaderboardEntry> entries = new ArrayList<>();
            // Every completion is its own row, so one party can hold several ranks.
            String sql = "SELECT partyID, completionTime FROM leaderboards WHERE tier = ? ORDER BY completionTime ASC LIMIT ?";
            try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
                ps.setString(1, tier.name());
                // limit is raised to at least 1, so a limit of 0 or below still returns one row.
                ps.setInt(2, Math.max(1, limit));
                try (ResultSet rs = ps.executeQuery()) {
                    // Ranks follow row order, fastest first: times 95, 120, 120 get ranks 1, 2, 3,
                    // so ties do not share a rank.
                    int rank = 1;
                    while (rs.next()) {
                        entries.add(new LeaderboardEntry(rs.getString("partyID"), rs.getLong("completionTime"), rank++));
                    }
                }
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Failed to read leaderboard.", ex);
            }
            return entries;
        });
    }

    /**
     * Blocks the calling thread on the query. A player with no row and a failed query both read as
     * 0.
     */
    public int getTokens(UUID playerId) {
        String sql = "SELECT amount FROM tokens WHERE player = ?";
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            ps.setString(1, playerId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return 0;
                }
                return rs.getInt("amount");
            }
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.WARNING, "Failed to get player tokens.", ex);
            return 0;
        }
    }

    /**
     * Runs the blocking getTokens on a Bukkit async task.
     */
    public CompletableFuture<Integer> getTokensAsync(UUID playerId) {
        return supplyAsync(() -> getTokens(playerId));
    }

    /**
     * Overwrites the balance outright; a negative amount is stored as 0.
     */
    public void setTokens(UUID playerId, int amount) {
        runAsync(() -> {
            String sql = "INSERT OR REPLACE INTO tokens(player, amount) VALUES(?, ?)";
            try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
                ps.setString(1, playerId.toString());
                ps.setInt(2, Math.max(0, amount));
                ps.executeUpdate();
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Failed to set tokens.", ex);
            }
        });
    }

    /**
     * Non-positive amounts are ignored, so only removeTokens subtracts.
     */
    public void addTokens(UUID playerId, int amount) {
        if (amount <= 0) {
            return;
        }
        runAsync(() -> changeTokens(playerId, amount));
    }

    public void removeTokens(UUID playerId, int amount) {
        if (amount <= 0) {
            return;
        }
        runAsync(() -> changeTokens(playerId, -amount));
    }

    public boolean trySpendTokens(UUID playerId, int amount) {
        // A non-positive amount returns false instead of succeeding with no change.
        if (amount <= 0) {
            return false;
        }
        // The balance check and the subtraction happen in one UPDATE, so the check sees the
        // balance at the moment of writing. With a balance of 10, spending 4 leaves 6 and returns
        // true, while spending 12 matches no row and returns false. A player with no row also gets
        // false.
        String sql = "UPDATE tokens SET amount = amount - ? WHERE player = ? AND amount >= ?";
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            ps.setInt(1, amount);
            ps.setString(2, playerId.toString());
            ps.setInt(3, amount);
            return ps.executeUpdate() > 0;
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.WARNING, "Failed to spend tokens.", ex);
            return false;
        }
    }

    public CompletableFuture<Boolean> trySpendTokensAsync(UUID playerId, int amount) {
        return supplyAsync(() -> trySpendTokens(playerId, amount));
    }

    public List<UUID> getPartyMembers(String partyId) {
        ArrayList<UUID> members = new ArrayList<>();
        // A blank id, a missing row, an empty column and an SQL error all give an empty list.
        if (partyId == null || partyId.isBlank()) {
            return members;
        }
        String sql = "SELECT members FROM parties WHERE partyID = ?";
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            ps.setString(1, partyId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return members;
                }
                String rawMembers = rs.getString("members");
                if (rawMembers == null || rawMembers.isBlank()) {
                    return members;
                }
                // Each piece is trimmed, blank pieces are skipped and strings that UUID.fromString
                // rejects are dropped, so one bad entry does not discard the rest.
                for (String value : rawMembers.split(",")) {
                    if (value == null || value.isBlank()) {
                        continue;
                    }
                    try {
                        members.add(UUID.fromString(value.trim()));
                    } catch (IllegalArgumentException ignored) {
                        // Skip malformed member UUID entries.
                    }
                }
                return members;
            }
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.WARNING, "Failed to load party members for " + partyId, ex);
            return members;
        }
    }

    /**
     * Blocks on the calling thread; an SQL error reads as false.
     */
    public boolean hasAchievement(UUID playerId, String achievement) {
        String sql = "SELECT 1 FROM achievements WHERE player = ? AND achievement = ?";
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            ps.setString(1, playerId.toString());
            ps.setString(2, achievement);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.WARNING, "Failed to check achievement.", ex);
            return false;
        }
    }

    public void grantAchievement(UUID playerId, String achievement) {
        runAsync(() -> {
            // When the player already holds the achievement the insert is ignored, so the first
            // unlockedAt is kept.
            String sql = "INSERT OR IGNORE INTO achievements(player, achievement, unlockedAt) VALUES(?,?,?)";
            try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
                ps.setString(1, playerId.toString());
                ps.setString(2, achievement);
                ps.setLong(3, System.currentTimeMillis());
                ps.executeUpdate();
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Failed to grant achievement.", ex);
            }
        });
    }

    public CompletableFuture<List<String>> getTopPartiesThisWeekAsync(DungeonTier tier, int limit) {
        return supplyAsync(() -> {
            ArrayList<String> parties = new ArrayList<>();
            // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, a rolling seven days back from now rather
            // than a calendar week.
            long weekAgo = System.currentTimeMillis() - (7L * 24L * 60L * 60L * 1000L);
            // GROUP BY with MIN reduces each party to its best time in the window, so each party
            // appears at most once, fastest first.
            String sql = "SELECT partyID, MIN(completionTime) AS best FROM leaderboards " +
                    "WHERE tier = ? AND recordedAt >= ? GROUP BY partyID ORDER BY best ASC LIMIT ?";
            try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
                ps.setString(1, tier.name());
                ps.setLong(2, weekAgo);
                ps.setInt(3, Math.max(1, limit));
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        parties.add(rs.getString("partyID"));
                    }
                }
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Failed to load weekly top parties.", ex);
            }
            return parties;
        });
    }

    private void changeTokens(UUID playerId, int delta) {
        // Upsert: a player with no row is inserted with max(0, delta), and an existing balance
        // becomes MAX(0, amount + delta). With no row and a delta of -5 it inserts 0; a balance of
        // 3 with a delta of -5 gives 0; a balance of 3 with a delta of 4 gives 7.
        String sql = "INSERT INTO tokens(player, amount) VALUES(?, ?) " +
                "ON CONFLICT(player) DO UPDATE SET amount = MAX(0, amount + ?)";
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            ps.setString(1, playerId.toString());
            ps.setInt(2, Math.max(0, delta));
            // The third parameter is the raw delta used in the conflict branch, separate from the
            // clamped value inserted for a new row.
            ps.setInt(3, delta);
            ps.executeUpdate();
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.WARNING, "Failed to change tokens.", ex);
        }
    }

    /**
     * Fire-and-forget: callers get no signal when the task finishes. Exceptions thrown by the task
     * or by scheduling are only logged.
     */
    private void runAsync(Runnable runnable) {
        try {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    runnable.run();
                } catch (Exception ex) {
                    plugin.getLogger().log(Level.WARNING, "Async database task failed.", ex);
                }
            });
        } catch (Exception ex) {
            plugin.getLogger().log(Level.WARNING, "Failed to schedule async database task.", ex);
        }
    }

    /**
     * Completes the future on the async thread with the supplier's value, and completes it
     * exceptionally if the supplier or the scheduling throws. The suppliers in this class catch
     * SQLException themselves, so database errors usually arrive as default values rather than as
     * a failed future.
     */
    private <T> CompletableFuture<T> supplyAsync(Supplier<T> supplier) {
        CompletableFuture<T> future = new CompletableFuture<>();
        try {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    future.complete(supplier.get());
                } catch (Exception ex) {
                    plugin.getLogger().log(Level.WARNING, "Async database query failed.", ex);
                    future.completeExceptionally(ex);
                }
            });
        } catch (Exception ex) {
            plugin.getLogger().log(Level.WARNING, "Failed to schedule async database query.", ex);
            future.completeExceptionally(ex);
        }
        return future;
    }
}
