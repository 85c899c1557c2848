/*
 * Checks one plug-in rule per test, each against a freshly enabled server. The rules are dungeon
 * generation bounds, difficulty arithmetic, loot choice and shop pricing, token floors,
 * update-notice version comparison, boss reflect, thorns and shadow strike damage, and party size
 * and leader hand-over. Results are read either from the plug-in's managers or from the messages
 * players were told.
 */
package com.example.mythicdungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mythicdungeons.data.DataStorage;
import com.example.mythicdungeons.dungeon.DungeonGenerator;
import com.example.mythicdungeons.dungeon.DungeonRoom;
import com.example.mythicdungeons.dungeon.DungeonTier;
import com.example.mythicdungeons.dungeon.GeneratedDungeon;
import com.example.mythicdungeons.dungeon.RoomCategory;
import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.loot.LootManager;
import com.example.mythicdungeons.loot.LootRarity;
import com.example.mythicdungeons.scale.DifficultyScaler;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on, checked on the plug-in's classes inside an enabled server. */
class RuleTest extends PluginTest {

    @Test
    void generatedDungeonsKeepTierBoundsOneBossAndTreasureAndTrapRooms() throws Exception {
        enable();
        DungeonGenerator generator = new DungeonGenerator(plugin);
        World world = Bukkit.createWorld(new WorldCreator("generated"));
        for (DungeonTier tier : DungeonTier.values()) {
            DungeonGenerator.TierDefinition definition = generator.getTierDefinition(tier);
            // Each tier is generated 20 times, because a single random draw could meet the bounds
            // by chance.
            for (int i = 0; i < 20; i++) {
                GeneratedDungeon dungeon = generator.generateDungeon(world, tier);
                Map<RoomCategory, Long> counts = new EnumMap<>(RoomCategory.class);
                for (DungeonRoom room : dungeon.getRooms()) {
                    counts.merge(room.getCategory(), 1L, Long::sum);
                }
                // Corridors do not count toward the tier's room bounds: 12 rooms of which 4 are
                // corridors count as 8.
                long rooms = dungeon.getRooms().size() - counts.getOrDefault(RoomCategory.CORRIDOR, 0L);
                String where = tier + " " + counts;
                assertTrue(rooms >= definition.getMinRooms() && rooms <= definition.getMaxRooms(), where);
                assertEquals(1L, counts.get(RoomCategory.BOSS), where);
                assertTrue(counts.containsKey(RoomCategory.TREASURE) && counts.containsKey(RoomCategory.TRAP), where);
            }
        }
    }

    @Test
    void difficultyScalesWithPartyTierAndHardModeWithinLimits() throws Exception {
        // Sets the cooldown reduction per tier to 0.2. The cooldown checks below then expect 200
        // ticks at NOVICE, 120 at EXPERT and 80 at LEGENDARY, that is 0%, 40% and 60% off.
        enable("scaling.cooldownReductionPerTier", 0.2);
        DifficultyScaler scaler = new DifficultyScaler(plugin);
        // For the same 400 base, four players and EXPERT tier, hard mode raises the expected
        // health from 1500 to 2048. The 1e-9 tolerance asks for these values exactly.
        assertEquals(1500, scaler.calculateBossHealth(400, 4, DungeonTier.EXPERT, false), 1e-9);
        assertEquals(2048, scaler.calculateBossHealth(400, 4, DungeonTier.EXPERT, true), 1e-9);
        assertEquals(28.8, scaler.calculateDamage(10, 3, DungeonTier.MASTER, true), 1e-9);
        assertEquals(200, scaler.adjustCooldownTicks(200, DungeonTier.NOVICE));
        assertEquals(120, scaler.adjustCooldownTicks(200, DungeonTier.EXPERT));
        assertEquals(80, scaler.adjustCooldownTicks(200, DungeonTier.LEGENDARY));
    }

    @Test
    void lootFiltersByTierAvoidsRecentItemsAndShopReadsPriceFromLore() throws Exception {
        enable();
        LootManager loot = plugin.getLootManager();
        UUID someone = UUID.randomUUID();
        // Ten EPIC draws at NOVICE must all be diamond swords, so that is the only item this tier
        // allows at that rarity.
        for (int i = 0; i < 10; i++) {
            assertEquals(Material.DIAMOND_SWORD, loot.createLootItemForPlayer(someone, DungeonTier.NOVICE, LootRarity.EPIC).getType());
        }
        Set<Material> commons = new HashSet<>();
        // Four COMMON draws at LEGENDARY for the same player must give four different materials,
        // because recent items are to be avoided.
        for (int i = 0; i < 4; i++) {
            commons.add(loot.createLootItemForPlayer(someone, DungeonTier.LEGENDARY, LootRarity.COMMON).getType());
        }
        assertEquals(4, commons.size());

        Player alice = join("Alice");
        setTokens(alice, 10);
        ItemStack gem = new ItemStack(Material.EMERALD);
        assertFalse(loot.handleShopPurchase(alice, gem));
        ItemMeta meta = gem.getItemMeta();
        meta.setLore(List.of("A gem", "Cost: 7 tokens"));
        gem.setItemMeta(meta);
        // With the lore line "Cost: 7 tokens" the purchase goes through. 10 tokens become 3, and
        // the item in slot 0 gets a first lore line marking it as bought from the shop.
        assertTrue(loot.handleShopPurchase(alice, gem));
        server.settle();
        assertEquals(3, tokens(alice));
        assertTrue(alice.getInventory().getItem(0).getItemMeta().getLore().get(0).contains("Purchased from Dungeon Shop"));
    }

    @Test
    void tokensNeverGoBelowZeroAndOverspendingIsRefused() throws Exception {
        enable();
        DataStorage storage = data();
        UUID id = UUID.randomUUID();
        assertFalse(storage.trySpendTokens(id, 1));
        storage.setTokens(id, 5);
        server.awaitAsync();
        // Spending more than the balance is refused and changes nothing, so 5 stays 5.
        assertFalse(storage.trySpendTokens(id, 6));
        assertEquals(5, storage.getTokens(id));
        // trySpendTokens is read back without awaitAsync, so its change must show at once, unlike
        // the setters, which are awaited.
        assertTrue(storage.trySpendTokens(id, 5));
        assertEquals(0, storage.getTokens(id));
        storage.addTokens(id, 4);
        server.awaitAsync();
        // Removing 8 from 4 stops at 0 rather than going to -4. Setting -3 further down also
        // stores 0.
        storage.removeTokens(id, 8);
        server.awaitAsync();
        assertEquals(0, storage.getTokens(id));
        storage.setTokens(id, -3);
        server.awaitAsync();
        assertEquals(0, storage.getTokens(id));
    }

    @Test
    void updateNoticeOnlyForANumericallyNewerVersion() throws Exception {
        Map<String, Boolean> newer = Map.of("v1.0.1", true, "1.0.0.1", true, "1.0", false, "v0.9.12", false, "v1.0.0", false);
        for (Map.Entry<String, Boolean> entry : newer.entrySet()) {
            // Assigned before enable, which hands it to a new version service after shutting down
            // the previous round's server.
            versions = List.of(entry.getKey());
            enable();
            Player admin = server.join("Admin", true);
            // Lets async work such as the update check finish before the operator's messages are
            // read.
            server.settle();
            assertEquals(entry.getValue(), told(admin, "Update available"), entry.getKey());
        }
    }

    @Test
    void bossReflectsAndThornsHitTheAttacker() throws Exception {
        enable();
        Player alice = join("Alice");
        DungeonInstance run = create(alice);
        LivingEntity boss = boss(run);
        alice.teleport(boss.getLocation().add(0, 0, 3));
        boss.setMetadata("md_reflect", new FixedMetadataValue(plugin, true));
        boss.setMetadata("md_reflect_percent", new FixedMetadataValue(plugin, 0.5));
        // With 50% reflection a 10-damage hit sends 5 back, taking Alice from 20 to 15 health.
        boss.damage(10, alice);
        assertEquals(15, alice.getHealth(), 1e-9);
        assertTold(alice, "Electric Shield reflected 5.0 damage.");
        boss.removeMetadata("md_reflect", plugin);
        boss.setMetadata("md_thorns", new FixedMetadataValue(plugin, true));
        boss.setMetadata("md_thorns_damage", new FixedMetadataValue(plugin, 4.0));
        // Reflection is now off; thorns of 4.0 take Alice from 15 to 11 for the same hit.
        boss.damage(10, alice);
        assertEquals(11, alice.getHealth(), 1e-9);
    }

    @Test
    void shadowStrikeDoublesOnlyWhenTheReaperFacesTheTargetsWay() throws Exception {
        enable();
        // Alice joins as an operator so she may run the admin setboss command.
        Player alice = server.join("Alice", true);
        DungeonInstance run = create(alice);
        // Stops the AI of the boss present at creation before the reaper replaces it.
        calm(run);
        cmd(alice, "dungeon admin setboss shadow_reaper");
        LivingEntity reaper = (LivingEntity) Bukkit.getEntity(run.getBossEntityId());
        // The reaper faces -z and Alice faces +z, opposite ways, a case the test name excludes
        // from doubling. Twenty ticks must cost exactly 8 health.
        reaper.teleport(reaper.getLocation().setDirection(new Vector(0, 0, -1)));
        alice.teleport(alice.getLocation().setDirection(new Vector(0, 0, 1)));
        server.tick(20);
        assertEquals(20 - 8, alice.getHealth(), 1e-9);
    }

    @Test
    void fullPartyTurnsPlayersAwayAndALeavingLeaderHandsTheLeadOn() throws Exception {
        enable("party.maxSize", 2);
        Player alice = join("Alice");
        Player bob = join("Bob");
        Player carol = join("Carol");
        cmd(alice, "party create");
        // Both invites go out before anyone accepts, so Carol still holds an invite when Bob fills
        // the party to maxSize 2.
        cmd(alice, "party invite Bob");
        cmd(alice, "party invite Carol");
        cmd(bob, "party accept");
        cmd(carol, "party accept");
        assertTold(carol, "That party is full.");
        cmd(alice, "party invite Carol");
        assertTold(alice, "Your party is full (2 players).");
        // The leaving leader's role passes to Bob, the remaining member, and he is told.
        cmd(alice, "party leave");
        assertEquals(bob.getUniqueId(), plugin.getPartySystem().getParty(bob.getUniqueId()).getLeader());
        assertTold(bob, "Bob is now the party leader.");
    }
}
