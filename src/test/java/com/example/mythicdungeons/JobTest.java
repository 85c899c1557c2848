/*
 * End-to-end tests that each start the plug-in with enable (sometimes with one setting
 * overridden), join players, and then drive it only through chat commands, inventory clicks,
 * damage, movement, ticks and joins or quits. Results are checked through what players are told,
 * their worlds and inventories, stored tokens and achievements, and the plug-in's own managers.
 * Many steps hand work to later ticks or to background tasks, so tests call server.tick,
 * server.settle or server.awaitAsync before asserting. The closed helper defines a fully torn-down
 * instance, and several tests rely on it after the last member leaves, quits or an admin clears
 * instances.
 */
package com.example.mythicdungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mythicdungeons.dungeon.DungeonTier;
import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.party.PartySystem;

import java.io.File;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** One test per job of the plug-in, driven through commands and events of the stand-in server. */
class JobTest extends PluginTest {

    /**
     * The first loaded world is the one players return to when they leave or an instance closes.
     */
    private World mainWorld() {
        return Bukkit.getWorlds().get(0);
    }

    /**
     * An instance counts as closed only when all three hold: it is gone from the active list, its
     * world is unloaded, and its world folder under dir is deleted. A world that is unloaded but
     * still on disk fails this check.
     */
    private boolean closed(DungeonInstance run) {
        return !instances().getActiveInstances().contains(run) && Bukkit.getWorld(run.getWorld().getName()) == null
                && !new File(dir, run.getWorld().getName()).exists();
    }

    /**
     * After enable, each of the four resource files must exist as a file in the data folder. Every
     * command declared in the plug-in description must have an executor.
     */
    @Test
    void enableSavesSettingsOpensStorageAndWiresEveryCommand() throws Exception {
        enable();
        assertTrue(plugin.isEnabled());
        for (String name : List.of("config.yml", "dungeons.yml", "bosses.yml", "loot.yml")) {
            assertTrue(new File(plugin.getDataFolder(), name).isFile(), name);
        }
        Player alice = join("Alice");
        setTokens(alice, 7);
        assertEquals(7, tokens(alice));
        for (String name : plugin.getDescription().getCommands().keySet()) {
            assertNotNull(plugin.getCommand(name).getExecutor(), name);
        }
    }

    /**
     * Both a bare /dungeon and an unknown subcommand print the help header, so it is counted
     * twice. Completion filters by prefix: "pr" matches preview and profile, tier names match
     * case-insensitively, and party invite offers other online players.
     */
    @Test
    void dungeonWithoutOrWithUnknownArgumentsShowsHelpAndTabCompletes() throws Exception {
        enable();
        Player alice = join("Alice");
        join("Bob");
        cmd(alice, "dungeon");
        cmd(alice, "dungeon dance");
        assertEquals(2, alice.getMessages().stream().filter("Dungeon commands:"::equals).count());
        assertTold(alice, "/dungeon profile [player]");
        assertEquals(List.of("preview", "profile"), server.tabComplete(alice, "dungeon pr"));
        assertEquals(List.of("EXPERT"), server.tabComplete(alice, "dungeon create ex"));
        assertEquals(List.of("hard"), server.tabComplete(alice, "dungeon preview novice h"));
        assertEquals(List.of("Bob"), server.tabComplete(alice, "party invite "));
    }

    /**
     * The instance world is named md_instance_ plus the instance id. At least five rooms and a
     * lodestone are generated, and both members are moved in. Creating with two players makes the
     * first one party leader.
     */
    @Test
    void createMakesPartyWorldRoomsTeleportsMembersAndSpawnsBoss() throws Exception {
        enable();
        Player alice = join("Alice");
        Player bob = join("Bob");
        DungeonInstance run = create(alice, bob);
        assertEquals(alice.getUniqueId(), plugin.getPartySystem().getParty(bob.getUniqueId()).getLeader());
        World world = Bukkit.getWorld("md_instance_" + run.getInstanceId());
        assertSame(run.getWorld(), world);
        assertTrue(run.getRooms().size() >= 5);
        assertFalse(world.findBlocks(Material.LODESTONE).isEmpty());
        assertSame(world, alice.getWorld());
        assertSame(world, bob.getWorld());
        assertTold(bob, "Entering dungeon instance " + run.getInstanceId());
        assertEquals(run.getBossEntityId(), boss(run).getUniqueId());
    }

    /**
     * With only one slot, Alice's second create is refused for her party. Bob's create is queued
     * instead of opening a second instance.
     */
    @Test
    void createWhenInstancesAreFullQueuesTheParty() throws Exception {
        enable("maxActiveInstances", 1);
        Player alice = join("Alice");
        Player bob = join("Bob");
        cmd(alice, "dungeon create");
        create(alice);
        assertEquals(1, instances().getActiveInstances().size());
        assertTold(alice, "Your party already has an active dungeon instance.");
        cmd(bob, "dungeon create");
        assertTold(bob, "Your party was queued.");
        cmd(bob, "dungeon queue");
        assertTold(bob, "Active Instances: 1 / 1", "Parties in Queue: 1");
        // When Alice leaves she is the last one in, so the instance closes. The 101 ticks give the
        // queue time to hand the freed slot to Bob, which empties the queue.
        cmd(alice, "dungeon leave");
        server.tick(101);
        assertNotNull(instances().getInstanceByPlayer(bob.getUniqueId()));
        assertEquals(0, instances().getQueueSize());
    }

    /**
     * Carol was never in the party, so she cannot enter. Bob can re-enter after leaving because he
     * is still a member.
     */
    @Test
    void enterAndLeaveWithTheLastOneOutAbandoningTheInstance() throws Exception {
        enable();
        Player alice = join("Alice");
        Player bob = join("Bob");
        Player carol = join("Carol");
        DungeonInstance run = create(alice, bob);
        cmd(bob, "dungeon leave");
        assertTold(bob, "You left the dungeon instance.");
        assertSame(mainWorld(), bob.getWorld());
        cmd(carol, "dungeon enter " + run.getInstanceId());
        assertTold(carol, "Could not enter that instance.");
        cmd(bob, "dungeon enter " + run.getInstanceId());
        assertTold(bob, "Entered dungeon instance " + run.getInstanceId());
        assertSame(run.getWorld(), bob.getWorld());
        // Alice leaving keeps the instance open while Bob is inside. It closes only when Bob, the
        // last one in, leaves.
        cmd(alice, "dungeon leave");
        assertFalse(closed(run));
        cmd(bob, "dungeon leave");
        assertTrue(closed(run));
    }

    @Test
    void listShowsActiveInstancesAndQueue() throws Exception {
        enable();
        Player alice = join("Alice");
        Player bob = join("Bob");
        DungeonInstance run = create(alice);
        cmd(bob, "dungeon list");
        // 10 is the default active-instance limit. Each line shows the first 8 characters of the
        // party UUID.
        assertTold(bob, "Active instances: 1/10", "Queue size: 0",
                run.getInstanceId() + " | Tier NOVICE | Party " + run.getPartyId().toString().substring(0, 8));
    }

    @Test
    void previewDescribesTheTier() throws Exception {
        enable();
        Player alice = join("Alice");
        cmd(alice, "dungeon preview expert hard");
        // Damage x1.5 and Health x2 are the fixed hard-mode factors in DifficultyScaler, which are
        // not read from config. An unknown tier name is rejected.
        assertTold(alice, "Preview: EXPERT (HARD)", "Rooms: 7 to 10", "Time Limit: 25 minutes", "Damage x1.5, Health x2");
        cmd(alice, "dungeon preview mythic");
        assertTold(alice, "Invalid tier.");
    }

    @Test
    void shopSellsForTokensAndRefusesWithoutThem() throws Exception {
        enable();
        Player alice = join("Alice");
        cmd(alice, "dungeon shop");
        assertEquals("Dungeon Shop", alice.getOpenInventory().getTitle());
        Inventory shop = alice.getOpenInventory().getTopInventory();
        // Clicking shop slot 10 is always cancelled so the item cannot be taken. With 0 tokens the
        // 120-token purchase is refused.
        assertTrue(server.click(alice, 10).isCancelled());
        server.settle();
        assertTold(alice, "Not enough tokens. Required: 120, current: 0");
        assertFalse(alice.getInventory().contains(Material.GOLDEN_APPLE));
        // With 200 tokens the purchase succeeds: 200 - 120 = 80 left. The shop slot still holds
        // its item afterwards.
        setTokens(alice, 200);
        server.click(alice, 10);
        server.settle();
        assertTold(alice, "Purchased item for 120 tokens.");
        assertTrue(alice.getInventory().contains(Material.GOLDEN_APPLE));
        assertEquals(80, tokens(alice));
        assertEquals(Material.GOLDEN_APPLE, shop.getItem(10).getType());
    }

    /**
     * One completed run gives a one-entry leaderboard. Its time matches the instance's elapsed
     * seconds.
     */
    @Test
    void leaderboardListsACompletedRun() throws Exception {
        enable();
        Player alice = join("Alice");
        DungeonInstance run = create(alice);
        complete(alice, run);
        cmd(alice, "dungeon leaderboard novice");
        server.settle();
        assertTold(alice, "Top 1 - NOVICE", "#1 Party " + run.getPartyId().toString().substring(0, 8) + " - " + run.getElapsedSeconds() + "s");
    }

    @Test
    void profileOfAnotherPlayerShowsTheirRuns() throws Exception {
        enable();
        Player alice = join("Alice");
        Player bob = join("Bob");
        complete(alice, create(alice));
        cmd(bob, "dungeon profile ali");
        server.settle();
        // 175 is the 150 completion tokens plus the 25 boss-reward tokens seen in the boss-kill
        // test. Looking up "ali" finds Alice from a partial name.
        assertTold(bob, "Profile: Alice", "Total Tokens: 175", "Dungeons Completed: 1", "Total Kills: 1", "Total Deaths: 0");
    }

    /**
     * Bob lacks permission, so reload is refused. Admin-created room pools are written to
     * dungeons.yml and also applied to the loaded tier definition.
     */
    @Test
    void adminSubcommandsWorkForAdminsOnly() throws Exception {
        enable();
        Player admin = server.join("Admin", true);
        Player bob = join("Bob");
        cmd(bob, "dungeon admin reload");
        assertTold(bob, "You do not have permission.");
        cmd(admin, "dungeon admin giveloot Bob rare");
        assertTold(admin, "Gave RARE loot to Bob");
        assertNotNull(bob.getInventory().getItem(0));
        cmd(admin, "dungeon admin create expert crystal_hall");
        File dungeons = new File(plugin.getDataFolder(), "dungeons.yml");
        assertTrue(YamlConfiguration.loadConfiguration(dungeons).getStringList("tiers.EXPERT.roomPool").contains("crystal_hall"));
        assertTrue(plugin.getDungeonGenerator().getTierDefinition(DungeonTier.EXPERT).getRoomPool().contains("crystal_hall"));
        // The shop title is changed on disk, and reload must pick it up for the next shop opened.
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        config.set("shop.title", "Vault");
        config.save(configFile);
        cmd(admin, "dungeon admin reload");
        cmd(admin, "dungeon shop");
        assertEquals("Vault", admin.getOpenInventory().getTitle());
        // setboss fails while the admin is outside any instance. Inside one it spawns a stray
        // tagged with md_boss metadata.
        cmd(admin, "dungeon admin setboss frost_queen");
        assertTold(admin, "Could not spawn boss.");
        DungeonInstance run = create(admin);
        cmd(admin, "dungeon admin setboss frost_queen");
        assertTold(admin, "Spawned test boss FROST_QUEEN");
        assertTrue(run.getWorld().getLivingEntities().stream().anyMatch(e -> e.getType() == EntityType.STRAY && e.hasMetadata("md_boss")));
        // Clearing instances removes the boss with its world. The 40 ticks that follow must not
        // pay out boss loot as if the boss had been killed.
        cmd(admin, "dungeon admin clearinstances");
        assertTrue(closed(run));
        server.tick(40);
        assertFalse(told(admin, "Boss reward"), "a cleared instance paid out boss loot: " + admin.getMessages());
    }

    /**
     * pinvite and dlist are aliases. Kick matches "carol" regardless of case, and kicked or
     * leaving players end up with no party.
     */
    @Test
    void partySubcommandsAndAliases() throws Exception {
        enable();
        Player alice = join("Alice");
        Player bob = join("Bob");
        Player carol = join("Carol");
        PartySystem parties = plugin.getPartySystem();
        cmd(alice, "party create");
        assertTold(alice, "Party created.");
        cmd(alice, "party invite Zed");
        assertTold(alice, "Zed is not online.");
        cmd(alice, "pinvite Bob");
        assertTold(bob, "Alice invited you to their party.");
        cmd(bob, "party accept");
        assertTold(bob, "You joined Alice's party.");
        assertTold(alice, "Bob joined the party.");
        cmd(alice, "party invite Carol");
        cmd(carol, "party accept");
        cmd(alice, "party info");
        assertTold(alice, "--- Party (3/4) ---", "Leader: Alice", "- Carol online");
        cmd(alice, "party revive Bob");
        assertTold(alice, "Bob is not downed.");
        cmd(alice, "party kick carol");
        assertTold(carol, "You were kicked from the party.");
        assertNull(parties.getParty(carol.getUniqueId()));
        cmd(bob, "party leave");
        assertTold(alice, "Bob left the party.");
        assertNull(parties.getParty(bob.getUniqueId()));
        cmd(alice, "party disband");
        assertNull(parties.getParty(alice.getUniqueId()));
        cmd(alice, "dlist");
        assertTold(alice, "Active instances: 0/10");
    }

    /**
     * Block coordinates shift right by 4 to give chunk coordinates, for example x = 37 gives chunk
     * 2. Unloading the boss's chunk removes it from the world, which must not count as a kill.
     */
    @Test
    void bossKillGivesLootTokensRecordAndRewardsThenClosesLater() throws Exception {
        enable();
        Player alice = join("Alice");
        DungeonInstance run = create(alice);
        Location at = boss(run).getLocation();
        assertTrue(run.getWorld().unloadChunk(at.getBlockX() >> 4, at.getBlockZ() >> 4));
        server.tick(40);
        assertFalse(run.isCompleted(), "a boss whose chunk unloaded was taken for killed");
        run.getWorld().loadChunk(at.getBlockX() >> 4, at.getBlockZ() >> 4);
        // The kill rewards are applied after async work and one tick. NOVICE with defaults gives
        // 50 * 1 + 50 (no deaths) + 50 (fast) = 150 tokens, and the boss reward adds 25, for 175.
        boss(run).damage(1_000_000, alice);
        server.awaitAsync();
        server.tick(1);
        assertTrue(alice.getInventory().contains(Material.DIAMOND_SWORD));
        assertEquals(175, tokens(alice));
        assertTold(alice, "Boss reward: Epic loot + 25 tokens.", "You earned 150 Dungeon Tokens (no deaths) (fast clear).",
                "Achievement unlocked: First NOVICE Clear", "Run Summary [NOVICE]");
        assertTrue(data().hasAchievement(alice.getUniqueId(), "flawless_run"));
        assertEquals(run.getPartyId().toString(), data().getLeaderboardAsync(DungeonTier.NOVICE, 10).get().get(0).getPartyId());
        // The instance stays active right after the kill so the summary can be shown. It closes
        // within the next 160 ticks and sends Alice back to the main world.
        assertTrue(instances().getActiveInstances().contains(run));
        server.tick(160);
        assertTrue(closed(run));
        assertSame(mainWorld(), alice.getWorld());
    }

    @Test
    void combatBonusesStatsDownedRevivedAndBleedingOut() throws Exception {
        // Bleed-out is set to 1 second, which is the 20 ticks waited later. calm is called before
        // the fight starts.
        enable("party.bleedOutSeconds", 1);
        Player alice = join("Alice");
        Player bob = join("Bob");
        DungeonInstance run = create(alice, bob);
        calm(run);
        Location start = run.getStartLocation();
        LivingEntity stray = (LivingEntity) run.getWorld().spawnEntity(start, EntityType.STRAY);
        alice.teleport(start.clone().add(0, 0, -2));
        alice.setSneaking(true);
        alice.getInventory().setItemInMainHand(new ItemStack(Material.BLAZE_ROD));
        // Alice is sneaking and holding a blaze rod, so the 4 damage she deals arrives as 10.125.
        // The same amount is recorded as her damage dealt.
        stray.damage(4, alice);
        assertEquals(20 - 10.125, stray.getHealth(), 1e-9);
        DungeonInstance.PlayerCombatStats bobStats = run.getCombatStats(bob.getUniqueId());
        assertEquals(10.125, run.getCombatStats(alice.getUniqueId()).getDamageDealt(), 1e-9);
        bob.damage(5, stray);
        assertEquals(5, bobStats.getDamageTaken(), 1e-9);
        Player carol = join("Carol");
        carol.teleport(start);
        // Lethal damage inside the instance, even from Carol outside the party, downs Bob instead
        // of killing him. A downed player cannot move.
        bob.damage(100, carol);
        assertFalse(bob.isDead());
        assertTold(bob, "You are downed!");
        assertTold(alice, "Bob is downed!");
        assertFalse(server.move(bob, bob.getLocation().add(3, 0, 0)));
        // Alice interacting with Bob revives him with 6 health. Healing after that is counted in
        // his stats.
        server.interactEntity(alice, bob);
        assertTold(bob, "You were revived by Alice.");
        assertEquals(6, bob.getHealth(), 1e-9);
        server.heal(bob, 2);
        assertEquals(2, bobStats.getHealingDone(), 1e-9);
        // When a downed player is not revived, he dies once the bleed-out time passes.
        bob.damage(100, stray);
        server.tick(20);
        assertTrue(bob.isDead());
        assertTold(bob, "You bled out.");
        assertTold(alice, "Bob bled out.");
        server.respawn(bob);
        // After respawning, Bob can be downed again. Closing the instance clears the downed state
        // and lets him move again.
        bob.damage(100, stray);
        assertTrue(plugin.getPartySystem().isDowned(bob.getUniqueId()));
        cmd(alice, "dungeon leave");
        cmd(bob, "dungeon leave");
        server.tick(20);
        assertTrue(closed(run));
        assertFalse(bob.isDead());
        assertFalse(plugin.getPartySystem().isDowned(bob.getUniqueId()));
        assertTrue(server.move(bob, bob.getLocation().add(3, 0, 0)));
    }

    /**
     * Dying in a dungeon costs 10 tokens (100 to 90). Respawn puts the player at the instance
     * start with 14 health.
     */
    @Test
    void deathInADungeonCostsTokensAndRespawnsAtTheStart() throws Exception {
        enable();
        Player alice = join("Alice");
        setTokens(alice, 100);
        DungeonInstance run = create(alice);
        alice.damage(100);
        server.settle();
        assertEquals(90, tokens(alice));
        assertTold(alice, "Death penalty: lost 10 Dungeon Tokens.");
        server.respawn(alice);
        server.settle();
        assertEquals(run.getStartLocation(), alice.getLocation());
        assertEquals(14, alice.getHealth(), 1e-9);
    }

    @Test
    void treasureChestGivesLootOnce() throws Exception {
        enable();
        Player alice = join("Alice");
        DungeonInstance run = create(alice);
        List<Block> chests = run.getWorld().findBlocks(Material.CHEST);
        // If generation placed no chest, one is set at the start location so the test always has
        // one. Looting cancels the interaction, fills the inventory and removes the chest block.
        Block chest = chests.isEmpty() ? run.getWorld().getBlockAt(run.getStartLocation()) : chests.get(0);
        chest.setType(Material.CHEST);
        assertTrue(server.interactBlock(alice, chest).isCancelled());
        assertNotNull(alice.getInventory().getItem(0));
        assertEquals(Material.AIR, chest.getType());
        assertTold(alice, "You looted a dungeon chest.");
    }

    @Test
    void blocksCannotBeBrokenOrPlacedInADungeon() throws Exception {
        enable();
        Player alice = join("Alice");
        DungeonInstance run = create(alice);
        Block air = run.getWorld().getBlockAt(run.getStartLocation());
        // The block two below the start air block is taken as solid floor. Neither breaking it nor
        // placing into the air block may change either block.
        Block floor = air.getRelative(0, -2, 0);
        Material floorType = floor.getType();
        assertFalse(server.breakBlock(alice, floor));
        assertFalse(server.placeBlock(alice, air, Material.STONE));
        assertEquals(floorType, floor.getType());
        assertEquals(Material.AIR, air.getType());
        assertTold(alice, "You cannot break blocks in a dungeon.", "You cannot place blocks in a dungeon.");
        // The restriction applies only in instance worlds, so breaking in the main world is
        // allowed.
        assertTrue(server.breakBlock(alice, mainWorld().getBlockAt(3, 64, 3)));
    }

    @Test
    void mobKilledInTheInstanceIsCounted() throws Exception {
        enable();
        Player alice = join("Alice");
        DungeonInstance run = create(alice);
        ((LivingEntity) run.getWorld().spawnEntity(run.getStartLocation(), EntityType.ZOMBIE)).damage(100, alice);
        ((LivingEntity) mainWorld().spawnEntity(mainWorld().getSpawnLocation(), EntityType.ZOMBIE)).damage(100, alice);
        // Both zombies are killed by Alice, but only the kill inside the instance world is
        // counted.
        assertEquals(1, run.getCombatStats(alice.getUniqueId()).getKills());
    }

    /**
     * Carol has her own instance but stands in Alice's. The boss may target Alice but must refuse
     * Carol because she is not in the run's party.
     */
    @Test
    void bossIgnoresPlayersOfAnotherParty() throws Exception {
        enable();
        Player alice = join("Alice");
        Player carol = join("Carol");
        DungeonInstance run = create(alice);
        LivingEntity boss = boss(run);
        create(carol);
        carol.teleport(run.getStartLocation());
        assertTrue(server.provoke(boss, alice));
        assertSame(alice, boss.getTarget());
        assertFalse(server.provoke(boss, carol), "the boss took Carol, of another party (with her own instance), as target");
    }

    @Test
    void instanceWorldUnloadIsRefused() throws Exception {
        enable();
        Player alice = join("Alice");
        DungeonInstance run = create(alice);
        alice.teleport(mainWorld().getSpawnLocation());
        // An instance world cannot be unloaded by other code while its instance is active, even
        // with no players inside.
        assertFalse(Bukkit.unloadWorld(run.getWorld(), false));
        assertSame(run.getWorld(), Bukkit.getWorld(run.getWorld().getName()));
    }

    @Test
    void joinShowsTokensAndTellsOpsOfAnUpdate() throws Exception {
        // The first listed version is the newest available one, the second the running one. Only
        // the op-joined admin is told about the update, and everyone is told their token count.
        versions = List.of("1.1.0", "1.0.0");
        enable();
        Player alice = join("Alice");
        setTokens(alice, 42);
        server.quit(alice);
        alice = join("Alice");
        Player admin = server.join("Admin", true);
        server.settle();
        assertTold(alice, "Dungeon Tokens: 42");
        assertTold(admin, "Dungeon Tokens: 0", "Update available: 1.0.0 -> 1.1.0", "/version/v1_1_0");
        assertFalse(told(alice, "Update available"));
    }

    /**
     * One member quitting keeps the instance. The last member quitting closes it, but the party
     * itself is kept.
     */
    @Test
    void quitOfTheLastMemberClosesTheInstance() throws Exception {
        enable();
        Player alice = join("Alice");
        Player bob = join("Bob");
        DungeonInstance run = create(alice, bob);
        server.quit(bob);
        assertFalse(closed(run));
        server.quit(alice);
        assertTrue(closed(run));
        assertNotNull(plugin.getPartySystem().getParty(alice.getUniqueId()));
    }
}
