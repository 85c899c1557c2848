/*
 * Polls the project's Modrinth version list on async scheduler threads and tells operators or
 * holders of the admin permission in chat when a newer version than the running plugin exists.
 * start runs one check at once and schedules repeats. handleJoin either messages an admin right
 * away or queues their UUID until a result arrives. Results reach join handling through volatile
 * fields. notifiedPlayers ensures each admin is told at most once per fetched version; it is
 * emptied when that version changes or on stop.
 */
package com.example.mythicdungeons.update;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class ModrinthUpdateChecker {

    /**
     * Scans the raw body without a JSON parser; parseLatest takes the first match in the body as
     * the latest version.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("\"version_number\"\\s*:\\s*\"([^\"]+)\"");
    /**
     * Matches the first "id" string value anywhere in the body; its only use is building the
     * download link.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"");

    private final JavaPlugin plugin;
    private final String projectId;
    private final String projectSlug;
    private final String adminPermission;
    private final HttpClient httpClient;
    /**
     * UUIDs already told about the current latestVersion; a concurrent set because the async
     * request task clears it while the main thread adds to it.
     */
    private final Set<UUID> notifiedPlayers;
    /** Admins who joined before the running check answered; each is told when it does. */
    private final Set<UUID> waitingPlayers;

    /**
     * These four are volatile because the async request task writes them and join handling reads
     * them on the main thread.
     */
    private volatile String latestVersion;
    private volatile String latestVersionId;
    private volatile boolean updateAvailable;
    private volatile boolean checking;
    /**
     * -1 means no repeating task is scheduled; only start and stop touch it, both synchronized.
     */
    private int repeatingTaskId = -1;

    public ModrinthUpdateChecker(JavaPlugin plugin, String projectId, String projectSlug, String adminPermission) {
        this.plugin = plugin;
        this.projectId = projectId;
        this.projectSlug = projectSlug;
        this.adminPermission = adminPermission;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(8))
                .build();
        this.notifiedPlayers = ConcurrentHashMap.newKeySet();
        this.waitingPlayers = ConcurrentHashMap.newKeySet();
    }

    /**
     * Calls stop first so a second start never leaves two repeating tasks. At 20 ticks per second
     * the delays are 6000 and 432000 ticks.
     */
    public synchronized void start() {
        stop();
        checkNow(null);
        // Delay and period are in ticks: first recheck after 5 minutes, then every 6 hours.
        repeatingTaskId = Bukkit.getScheduler().scheduleAsyncRepeatingTask(
                plugin,
                () -> checkNow(null),
                20L * 60L * 5L,
                20L * 60L * 60L * 6L
        );
    }

    /**
     * Clearing notifiedPlayers means admins are told again after a restart; waitingPlayers and any
     * request already in flight are left as they are.
     */
    public synchronized void stop() {
        if (repeatingTaskId != -1) {
            Bukkit.getScheduler().cancelTask(repeatingTaskId);
            repeatingTaskId = -1;
        }
        notifiedPlayers.clear();
    }

    /**
     * Three outcomes: an update is already known, so the admin is messaged now; nothing has been
     * fetched yet, so a check starts with this admin queued; a version was fetched and is not
     * newer, so nothing happens.
     */
    public void handleJoin(Player player) {
        if (player == null || !player.isOnline() || !canReceive(player)) {
            return;
        }
        if (updateAvailable) {
            sendIfNeeded(player);
            return;
        }
        if (latestVersion == null) {
            checkNow(player.getUniqueId());
        }
    }

    private boolean canReceive(Player player) {
        return player.isOp() || player.hasPermission(adminPermission);
    }

    /**
     * The UUID is queued before the checking test, so an admin who joins during a running request
     * is still drained in that request's finally block.
     */
    private void checkNow(UUID notifyPlayerId) {
        if (notifyPlayerId != null) {
            waitingPlayers.add(notifyPlayerId);
        }
        if (checking) {
            return;
        }
        checking = true;

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(plugin.getConfig().getString("updateChecker.apiBaseUrl", "https://api.modrinth.com").replaceAll("/+$", "") + "/v2/project/" + projectId + "/version"))
                        .header("User-Agent", plugin.getName() + "/" + plugin.getDescription().getVersion() + " UpdateChecker")
                        .timeout(Duration.ofSeconds(12))
                        .GET()
                        .build();

                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                // Any non-200 status keeps the previous results; the finally block still drains
                // waiting admins.
                if (response.statusCode() != 200) {
                    return;
                }

                ParsedVersion parsedVersion = parseLatest(response.body());
                if (parsedVersion == null || parsedVersion.versionNumber.isBlank()) {
                    return;
                }

                String previousLatest = latestVersion;
                latestVersion = parsedVersion.versionNumber;
                latestVersionId = parsedVersion.versionId;
                // "1.3.0" against running "1.2.9" gives parts 3 versus 2 at index 1, so the result
                // is positive and updateAvailable is true.
                updateAvailable = compareVersions(latestVersion, plugin.getDescription().getVersion()) > 0;

                // A new latest version lets admins who were told about an older one hear again.
                if (!Objects.equals(previousLatest, latestVersion)) {
                    notifiedPlayers.clear();
                }
            } catch (Exception ignored) {
            } finally {
                checking = false;
                if (!waitingPlayers.isEmpty()) {
                    // Hops back to the main thread before touching the players; the lookup by UUID
                    // returns null if they left while the request was in flight.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        // Each UUID is removed as it is read, so every queued admin is handled
                        // once per drain. The concurrent key set tolerates this removal during
                        // iteration.
                        for (UUID waitingId : waitingPlayers) {
                            waitingPlayers.remove(waitingId);
                            Player player = Bukkit.getPlayer(waitingId);
                            if (player != null && player.isOnline()) {
                                sendIfNeeded(player);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns null for an empty body or one with no version_number; the id may be null.
     */
    private ParsedVersion parseLatest(String jsonBody) {
        if (jsonBody == null || jsonBody.isBlank()) {
            return null;
        }

        Matcher versionMatcher = VERSION_PATTERN.matcher(jsonBody);
        if (!versionMatcher.find()) {
            return null;
        }

        String version = versionMatcher.group(1).trim();

        Matcher idMatcher = ID_PATTERN.matcher(jsonBody);
        String id = null;
        if (idMatcher.find()) {
            id = idMatcher.group(1).trim();
        }

        return new ParsedVersion(version, id);
    }

    private void sendIfNeeded(Player player) {
        // When no update is available, a drained waiting admin gets no message but has already
        // been removed from the queue.
        if (player == null || !player.isOnline() || !updateAvailable || latestVersion == null || latestVersion.isBlank()) {
            return;
        }
        if (!canReceive(player)) {
            return;
        }
        // Set.add returns false for a UUID already present, which is how repeat messages are
        // suppressed.
        if (!notifiedPlayers.add(player.getUniqueId())) {
            return;
        }

        String currentVersion = plugin.getDescription().getVersion();
        player.sendMessage(ChatColor.GOLD + "[" + plugin.getName() + "] "
                + ChatColor.YELLOW + "Update available: "
                + ChatColor.WHITE + currentVersion
                + ChatColor.GRAY + " -> "
                + ChatColor.GREEN + latestVersion);
        player.sendMessage(ChatColor.GOLD + "[" + plugin.getName() + "] "
                + ChatColor.YELLOW + "Download: "
                + ChatColor.AQUA + buildUpdateUrl());
    }

    /**
     * Falls back to the project page when no version id was parsed.
     */
    private String buildUpdateUrl() {
        if (latestVersionId == null || latestVersionId.isBlank()) {
            return "https://modrinth.com/plugin/" + projectSlug;
        }
        return "https://modrinth.com/plugin/" + projectSlug + "/version/" + latestVersionId;
    }

    /**
     * Only digit runs are compared, so "1.10" against "1.9" gives [1,10] against [1,9] and returns
     * positive. "1.2-beta3" becomes [1,2,3], and letters such as "-SNAPSHOT" are ignored.
     */
    private int compareVersions(String a, String b) {
        List<Integer> aParts = parseNumericParts(a);
        List<Integer> bParts = parseNumericParts(b);

        // Missing numeric parts count as zero.
        int size = Math.max(aParts.size(), bParts.size());
        for (int i = 0; i < size; i++) {
            int av = i < aParts.size() ? aParts.get(i) : 0;
            int bv = i < bParts.size() ? bParts.get(i) : 0;
            if (av != bv) {
                return Integer.compare(av, bv);
            }
        }

        // Only reached when every numeric part matches, e.g. "1.2", "1.2.0" and "v1.2" are the
        // same version.
        return 0;
    }

    private List<Integer> parseNumericParts(String version) {
        ArrayList<Integer> parts = new ArrayList<>();
        if (version == null || version.isBlank()) {
            return parts;
        }

        // Each run of digits becomes one part. A run too large for an int throws
        // NumberFormatException and is dropped.
        Matcher matcher = Pattern.compile("\\d+").matcher(version);
        while (matcher.find()) {
            try {
                parts.add(Integer.parseInt(matcher.group()));
            } catch (NumberFormatException ignored) {
            }
        }
        return parts;
    }

    /**
     * Immutable pair returned by parseLatest; versionId may be null.
     */
    private static final class ParsedVersion {
        private final String versionNumber;
        private final String versionId;

        private ParsedVersion(String versionNumber, String versionId) {
            this.versionNumber = versionNumber;
            this.versionId = versionId;
        }
    }
}
