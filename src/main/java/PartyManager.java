/*
 * Holds the party's global state in static fields: three active role slots, three reserve slots,
 * gold, and stacked lists of goods and equipment. loadData fills the role and shop tables from
 * archives, and loadRole, getShopItems and the role lookups read them, so it must run first.
 * loadRole builds a member from role table rows or restores it from reserve, and unloadRole parks
 * it there. Adding items merges into an existing stack with the same id. save and load use the
 * same field order, so they must change together.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class PartyManager {
    /**
     * Indexed directly by role id, so role ids must be 0..2; reserveSlots has the same size and
     * indexing.
     */
    private static PartyMember[] roleSlots = new PartyMember[3];
    private static PartyMember[] reserveSlots = new PartyMember[3];
    /**
     * Starts at 200 here, but clearAll sets it to 500.
     */
    private static int gold = 200;
    private static Vector goodsItems = new Vector();
    private static Vector equipmentItems = new Vector();
    
    private static String[][][] roleNames;
    private static short[][][] roleProperties;
    /**
     * One table per role, indexed by level and then stat.
     */
    private static short[][][][] levelUpTables;
    
    private static short[][][] shopData;
    private static String[][][] shopNames;

    private PartyManager() {}

    /**
     * The single loop clears both slot arrays because they share the length 3.
     */
    public static void clearAll() {
        goodsItems.removeAllElements();
        equipmentItems.removeAllElements();
        
        for (int i = 0; i < roleSlots.length; i++) {
            roleSlots[i] = null;
            reserveSlots[i] = null;
        }
        
        gold = 500;
    }

    public static void loadRole(Navigator action) {
        if (action == null) return;
        
        // The role id comes from parameter 16 of the action and must be 0..2.
        short roleId = action.params[16];
        
        // An already active role is left untouched, so loading twice adds nothing.
        if (roleSlots[roleId] != null) return;
        
        // A member that left the party earlier comes back with its old state
        if (reserveSlots[roleId] != null) {
            roleSlots[roleId] = reserveSlots[roleId];
            reserveSlots[roleId] = null;
            return;
        }

        // A fresh member is built from the role property rows: row 7 gives the starting level, row
        // 5 one item, row 6 further items with negative ids skipped, and row 8 equipment indices.
        PartyMember actor = new PartyMember();
        actor.flags = new short[16];
        actor.stats = new int[12];
        actor.stats[9] = roleId;
        
        actor.setLevel(roleProperties[roleId][7][0]);
        
         {
            actor.setItem(new Item(roleProperties[roleId][5][0]));
        }
        
         {
            actor.addItem(null);
        }
        
        for (int i = 0; i < roleProperties[roleId][6].length; i++) {
            if (roleProperties[roleId][6][i] >= 0) {
                actor.addItem(new Item(roleProperties[roleId][6][i]));
            }
        }
        
        for (int i = 0; i < roleProperties[roleId][8].length; i++) {
            short idx = roleProperties[roleId][8][i];
            actor.addEquipment(Equipment.forIndex(idx));
        }
        
        // The same two copies resetStats performs when both its flags are true.
        actor.stats[3] = actor.stats[2];
        actor.stats[5] = actor.stats[4];
        actor.state = 15;
        
        roleSlots[roleId] = actor;
    }

    public static void unloadRole(Navigator action) {
        if (action == null) return;
        
        short roleId = action.params[16];
        
        if (roleSlots[roleId] == null) return;
        
        // The object itself is kept, so a later loadRole restores it with all its state.
        reserveSlots[roleId] = roleSlots[roleId];
        roleSlots[roleId] = null;
    }

    public static short getLevelUpValue(int roleId, int level, int stat) {
        // Only the first element of the entry is returned; no bounds are checked.
        return levelUpTables[roleId][level][stat][0];
    }

    public static short[] getLevelUpRow(int roleId, int level) {
        // The stat index is fixed at 6 and the whole row is returned.
        return levelUpTables[roleId][level][6];
    }

    public static PartyMember getRole(int roleId) {
        if (roleId >= 0 && roleId < roleSlots.length) {
            return roleSlots[roleId];
        }
        return null;
    }

    /**
     * Members are gathered in slot order, so slots [A, null, C] give [A, C] and array positions no
     * longer match role ids.
     */
    public static PartyMember[] getActiveRoles() {
        Vector active = new Vector();
        
        for (int i = 0; i < roleSlots.length; i++) {
            PartyMember actor = roleSlots[i];
            if (actor != null) {
                active.addElement(actor);
            }
        }
        
        PartyMember[] arr = new PartyMember[active.size()];
        int idx = 0;
        Enumeration e = active.elements();
        while (e.hasMoreElements()) {
            arr[idx++] = (PartyMember) e.nextElement();
        }
        
        return arr;
    }

    public static String getRoleName(int roleId) {
        return roleNames[roleId][0][0];
    }

    public static void resetStats(boolean hp, boolean mp) {
        for (int i = 0; i < roleSlots.length; i++) {
            PartyMember actor = roleSlots[i];
            if (actor != null) {
                if (hp) actor.stats[3] = actor.stats[2];
                if (mp) actor.stats[5] = actor.stats[4];
            }
        }
    }

    public static int getGold() {
        return gold;
    }

    /**
     * Gold is clamped at zero only from below: 100 plus -150 gives 0.
     */
    public static void addGold(int delta) {
        gold += delta;
        if (gold < 0) gold = 0;
    }

    /**
     * Matching is by goodsId; a match gains one unit whatever the passed object's own quantity is,
     * and the passed object is dropped. Without a match, the object is stored with its current
     * quantity.
     */
    public static void addGoods(Goods item) {
        if (item == null) return;
        
        boolean found = false;
        Enumeration e = goodsItems.elements();
        
        while (e.hasMoreElements()) {
            Goods existing = (Goods) e.nextElement();
            if (existing.goodsId == item.goodsId) {
                existing.quantity++;
                found = true;
                break;
            }
        }
        
        if (!found) {
            goodsItems.addElement(item);
        }
    }

    /**
     * The count is taken across stacks with the same id: a stack of 3 with count 5 is removed,
     * leaving 2 to take from a later matching stack.
     */
    public static void removeGoods(int itemId, int count) {
        Enumeration e = goodsItems.elements();
        
        while (e.hasMoreElements()) {
            Goods item = (Goods) e.nextElement();
            if (item.goodsId == itemId) {
                if (item.quantity <= count) {
                    count -= item.quantity;
                    goodsItems.removeElement(item);
                } else {
                    item.quantity -= count;
                    count = 0;
                }
                
                if (count <= 0) break;
            }
        }
    }

    public static Goods[] getGoodsList() {
        Goods[] arr = new Goods[goodsItems.size()];
        
        for (int i = 0; i < arr.length; i++) {
            arr[i] = (Goods) goodsItems.elementAt(i);
        }
        
        return arr;
    }

    /**
     * Same merging as addGoods, keyed by equipIndex.
     */
    public static void addEquipment(Equipment item) {
        if (item == null) return;
        
        boolean found = false;
        Enumeration e = equipmentItems.elements();
        
        while (e.hasMoreElements()) {
            Equipment existing = (Equipment) e.nextElement();
            if (existing.equipIndex == item.equipIndex) {
                existing.quantity++;
                found = true;
                break;
            }
        }
        
        if (!found) {
            equipmentItems.addElement(item);
        }
    }

    public static void removeEquipment(int equipIndex, int count) {
        Enumeration e = equipmentItems.elements();
        
        while (e.hasMoreElements()) {
            Equipment item = (Equipment) e.nextElement();
            if (item.equipIndex == equipIndex) {
                if (item.quantity <= count) {
                    count -= item.quantity;
                    equipmentItems.removeElement(item);
                } else {
                    item.quantity -= count;
                    count = 0;
                }
                
                if (count <= 0) break;
            }
        }
    }

    public static Equipment[] getEquipmentList() {
        Equipment[] arr = new Equipment[equipmentItems.size()];
        
        for (int i = 0; i < arr.length; i++) {
            arr[i] = (Equipment) equipmentItems.elementAt(i);
        }
        
        return arr;
    }

    public static Equipment[] getEquipmentByType(byte type) {
        Vector filtered = new Vector();
        Enumeration e = equipmentItems.elements();
        
        while (e.hasMoreElements()) {
            Equipment item = (Equipment) e.nextElement();
            // Property 7 of each piece holds its type; equality keeps the list order of matches.
            if (item.getValue(7, 0) == type) {
                filtered.addElement(item);
            }
        }
        
        Equipment[] arr = new Equipment[filtered.size()];
        int idx = 0;
        Enumeration fe = filtered.elements();
        
        while (fe.hasMoreElements()) {
            arr[idx++] = (Equipment) fe.nextElement();
        }
        
        return arr;
    }

    /**
     * Sums every stack with the id, giving 0 when none exists.
     */
    public static int countGoods(int itemId) {
        int count = 0;
        Enumeration e = goodsItems.elements();
        
        while (e.hasMoreElements()) {
            Goods item = (Goods) e.nextElement();
            if (item.goodsId == itemId) {
                count += item.quantity;
            }
        }
        
        return count;
    }

    public static int countEquipment(int equipIndex) {
        int count = 0;
        Enumeration e = equipmentItems.elements();
        
        while (e.hasMoreElements()) {
            Equipment item = (Equipment) e.nextElement();
            if (item.equipIndex == equipIndex) {
                count += item.quantity;
            }
        }
        
        return count;
    }

    /**
     * The role archive is read before the shop archive; any exception is printed and stops the
     * rest, so tables not yet reached keep their previous values.
     */
    public static void loadData() {
        try {
            DataInputStream dis = Game.openStream("role");
            DataArchive data = SkillTree.readArchive(dis);
            
            roleNames = (String[][][]) data.findEntry("role_name").getData();
            roleProperties = (short[][][]) data.findEntry("role_property").getData();
            
            // One level-up table per role id 0..2.
            levelUpTables = new short[3][][][];
            levelUpTables[0] = (short[][][]) data.findEntry("role_levelup_0").getData();
            levelUpTables[1] = (short[][][]) data.findEntry("role_levelup_1").getData();
            levelUpTables[2] = (short[][][]) data.findEntry("role_levelup_2").getData();
            
            dis.close();
            
            dis = Game.openStream("shop");
            data = SkillTree.readArchive(dis);
            
            shopData = (short[][][]) data.findEntry("shop_data").getData();
            shopNames = (String[][][]) data.findEntry("shop_name").getData();
            dis.close();
        } catch (Exception ex) {
            ((Exception) ex).printStackTrace();
        }
    }

    /**
     * Row 0 of the shop holds goods ids and row 1 equipment indices; negative entries are skipped.
     * Goods come before equipment, and new objects are made on each call.
     */
    public static InventoryItem[] getShopItems(byte shopId) {
        Vector vec = new Vector();
        short[] goods = shopData[shopId][0];
        short[] equip = shopData[shopId][1];
        
        for (int i = 0; i < goods.length; i++) {
            if (goods[i] >= 0) {
                vec.addElement(Goods.create(goods[i]));
            }
        }
        
        for (int i = 0; i < equip.length; i++) {
            if (equip[i] >= 0) {
                vec.addElement(Equipment.forIndex(equip[i]));
            }
        }
        
        InventoryItem[] arr = new InventoryItem[vec.size()];
        int idx = 0;
        Enumeration e = vec.elements();
        
        while (e.hasMoreElements()) {
            arr[idx++] = (InventoryItem) e.nextElement();
        }
        
        return arr;
    }

    public static String getShopName(byte shopId) {
        return shopNames[shopId][0][0];
    }

    /**
     * Layout: a presence flag and member data for each active slot, then for each reserve slot, an
     * int count with short id and short quantity pairs for goods, the same for equipment, and
     * finally the int gold.
     */
    public static void save(DataOutputStream dos) throws IOException {
        int i;
        
        for (i = 0; i < roleSlots.length; i++) {
            PartyMember actor = roleSlots[i];
            if (actor != null) {
                dos.writeBoolean(true);
                actor.save(dos);
            } else {
                dos.writeBoolean(false);
            }
        }
        
        for (i = 0; i < reserveSlots.length; i++) {
            PartyMember actor = reserveSlots[i];
            if (actor != null) {
                dos.writeBoolean(true);
                actor.save(dos);
            } else {
                dos.writeBoolean(false);
            }
        }
        
        dos.writeInt(goodsItems.size());
        
        Enumeration e;
        Goods goods;
        // The loop's update step writes the quantity after the id written in the body, so each
        // pair is id then quantity.
        for (e = goodsItems.elements(); e.hasMoreElements(); dos.writeShort((short) goods.quantity)) {
            goods = (Goods) e.nextElement();
            dos.writeShort((short) goods.goodsId);
        }
        
        dos.writeInt(equipmentItems.size());
        
        Equipment equip;
        for (e = equipmentItems.elements(); e.hasMoreElements(); dos.writeShort((short) equip.quantity)) {
            equip = (Equipment) e.nextElement();
            dos.writeShort((short) equip.equipIndex);
        }
        
        dos.writeInt(gold);
    }

    /**
     * Reads back the layout save writes in the same order; every slot is overwritten and both
     * lists are emptied first.
     */
    public static void load(DataInputStream dis) throws IOException {
        int i;
        PartyMember actor;
        
        for (i = 0; i < roleSlots.length; i++) {
            if (dis.readBoolean()) {
                actor = new PartyMember();
                actor.load(dis);
                roleSlots[i] = actor;
            } else {
                roleSlots[i] = null;
            }
        }
        
        for (i = 0; i < reserveSlots.length; i++) {
            if (dis.readBoolean()) {
                actor = new PartyMember();
                actor.load(dis);
                reserveSlots[i] = actor;
            } else {
                reserveSlots[i] = null;
            }
        }
        
        goodsItems.removeAllElements();
        int count = dis.readInt();
        
        for (i = 0; i < count; i++) {
            // Pairs are not merged: each becomes its own stack even when ids repeat.
            int id = dis.readShort();
            int quantity = dis.readShort();
            Goods goods = Goods.create(id);
            goods.quantity = quantity;
            goodsItems.addElement(goods);
        }
        
        equipmentItems.removeAllElements();
        count = dis.readInt();
        
        for (i = 0; i < count; i++) {
            int id = dis.readShort();
            int quantity = dis.readShort();
            Equipment equip = Equipment.forIndex(id);
            equip.quantity = quantity;
            equipmentItems.addElement(equip);
        }
        
        // Gold is taken as stored, with no clamp at zero.
        gold = dis.readInt();
    }
}
