/*
 * A full-screen shop where a person spends a city's gold on items from one of the shop stock
 * tables. setContext must run before painting or key handling, because it picks the stock the
 * screen reads. Keys move a four-slot cursor across four tabs, and FIRE opens a yes/no
 * confirmation; a second FIRE on yes calls buy. buy applies stat checks to certain item ids, and
 * tryPurchase deducts gold and equips the item. Outcomes go to the controller through onTradeEnd:
 * code 0 after a purchase, 2 when gold is short, 3 when the stat check fails, and 1 when leaving.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class ShopCanvas extends GameCanvas {
    public GameController game;
    public City city = null;
    /**
     * While true, UP and DOWN are ignored, and LEFT or RIGHT toggles confirmChoice (0 is the ok
     * button, 1 the no button) instead of changing tab.
     */
    public boolean confirming = false;
    public byte confirmChoice = 0;
    public Person target;
    /**
     * Slot 0 to 3, laid out as a 2x2 grid with column cursor % 2 and row cursor / 2, so cursor 3
     * is the right column of the second row.
     */
    public byte cursor = 0;
    /**
     * Tab 0 to 3 picks one of the four rows of the stock; items bought from tab 3 fill secondItem,
     * the others fill firstItem.
     */
    public byte tab = 0;
    public ShopStock items;
    public Image backImage;
    public Image weaponImage;
    /**
     * Cleared once a purchase is confirmed; after that, FIRE returns without repainting.
     */
    public boolean canBuy = true;

    public ShopCanvas(GameController game) {
        super(false);
        this.setFullScreenMode(true);
        this.game = game;
        this.backImage = GameImages.loadImage("/buy_back.png");
        this.weaponImage = GameImages.loadImage("/buy_weapon_5_62.png");
    }

    public final void paint(Graphics graphics) {
        this.drawShop(graphics);
    }

    public final void keyPressed(int keyCode) {
        switch (this.getGameAction(keyCode)) {
            // Keys with no game action are ignored, except keycode -7, which leaves the shop with
            // code 1.
            case 0:
                if (keyCode == -7) {
                    this.game.onTradeEnd(1);
                }
                break;
            // UP and DOWN step through the four slots in order, so DOWN from slot 1 lands on slot
            // 2 in the next row's left column.
            case UP:
                if (!this.confirming) {
                    this.moveUp();
                }
                break;
            case LEFT:
                // Switching tab resets the cursor to the first slot.
                if (!this.confirming && this.tab > 0) {
                    --this.tab;
                    this.cursor = 0;
                } else if (this.confirming) {
                    // XOR with 1 flips the choice between 0 and 1.
                    this.confirmChoice = (byte)(this.confirmChoice ^ 1);
                }
                break;
            case RIGHT:
                if (!this.confirming && this.tab < 3) {
                    ++this.tab;
                    this.cursor = 0;
                } else if (this.confirming) {
                    this.confirmChoice = (byte)(this.confirmChoice ^ 1);
                }
                break;
            case DOWN:
                if (!this.confirming) {
                    this.moveDown();
                }
                break;
            case FIRE:
                if (this.canBuy) {
                    if (!this.confirming) {
                        this.confirming = true;
                    } else if (this.confirmChoice == 0) {
                        // canBuy is cleared before buy so further FIRE presses cannot buy again.
                        this.canBuy = false;
                        this.buy();
                    } else {
                        this.game.onTradeEnd(1);
                    }
                    break;
                }
                return;
            case GAME_A:
                this.game.onTradeEnd(1);
        }

        this.repaint();
    }

    public final void setContext(Person target, City city) {
        this.target = target;
        this.city = city;
        // Prints the shop index to the console before it is used as the index into the shop table.
        System.out.println(this.city.shopIndex);
        this.items = GameData.shops[this.city.shopIndex];
    }

    public final void drawShop(Graphics g) {
        // 商店背景
        g.drawImage(this.backImage, 0, 0, 20);
        // 商店装备
        g.drawImage(this.weaponImage, 5, 62, 20);
        // 商店提示
        TextRenderer.drawBox(g, (byte)4, (byte)1);
        TextRenderer.drawTitle(g, "请选择购买的兵器");
        // 物品标签
        g.drawImage(GameImages.numSelect, 25 + this.tab * 34, 65, 20);
        // 物品种类
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // For cursor 3 the arrow goes to x 90, y 110, the same grid cell as slot 3's text.
        g.drawImage(GameImages.arrowImage, 10 + 80 * (this.cursor % 2), 95 + 15 * (this.cursor / 2), 20);
        for (byte i = 0; i < 4; ++i) {
            // The selected slot gets a highlight colour; the others are white.
            g.setColor(i == this.cursor ? 16275794 : 16777215);
            byte item = getItem(tab, i);

            // Prices are drawn 43 pixels right of their names in the same cell.
            g.drawString(GameData.itemDefs[item].text, 20 + 80 * (i % 2), 92 + 15 * (i / 2), 20);
            g.drawString(String.valueOf(GameData.itemDefs[item].price), 63 + 80 * (i % 2), 92 + 15 * (i / 2), 20);
        }

        if (this.confirming) {
            this.drawConfirm(g);
        }
    }

    public final byte getItem(byte tabIndex, byte slot) {
        byte item = 0;
        // A tab outside 0 to 3 yields item 0.
        switch (tabIndex) {

            case 0:
                item = this.items.row0[slot];
                break;
            case 1:

                item = this.items.row1[slot];
                break;
            case 2:

                item = this.items.row2[slot];
                break;

            case 3:

                item = this.items.row3[slot];
                break;

        }

        return item;
    }

    public final void drawConfirm(Graphics g) {
        g.drawImage(GameImages.arrowImage, 47 + 45 * this.confirmChoice, 171, 20);
        g.drawImage(GameImages.okButton, 55, 166, 20);
        g.drawImage(GameImages.noButton, 100, 166, 20);
    }

    public final void buy() {
        byte item;
        // Items 15 and 23 need force above 95; after buying, a fixed slot in another shop's stock
        // is overwritten, so that shop offers item 12 or 21 from then on.
        if ((item = this.getItem(this.tab, this.cursor)) == 15 || item == 23) {
            if (this.target.force > 95) {
                if (this.tryPurchase(item)) {
                    if (item == 15) {
                        GameData.shops[4].row1[3] = 12;
                    } else if (item == 23) {
                        GameData.shops[3].row2[3] = 21;
                    }

                    this.game.onTradeEnd(0);
                } else {
                    this.game.onTradeEnd(2);
                }
            } else {
                this.game.onTradeEnd(3);
            }
        } else if (item == 22) {
            // Force 91 passes this check and 90 fails it.
            if (this.target.force > 90) {
                if (this.tryPurchase(item)) {
                    GameData.shops[4].row1[2] = 12;
                    this.game.onTradeEnd(0);
                } else {
                    this.game.onTradeEnd(2);
                }
            } else {
                this.game.onTradeEnd(3);
            }
        } else if (item == 30) {
            // This item is gated on loyalty rather than force.
            if (this.target.loyalty > 90) {
                if (this.tryPurchase(item)) {
                    GameData.shops[2].row3[3] = 29;
                    this.game.onTradeEnd(0);
                } else {
                    this.game.onTradeEnd(2);
                }
            } else {
                this.game.onTradeEnd(3);
            }
        } else if (this.tryPurchase(item)) {
            this.game.onTradeEnd(0);
        } else {
            this.game.onTradeEnd(2);
        }

    }

    public final boolean tryPurchase(final byte itemId) {
        final ItemDef item = GameData.itemDefs[itemId];
        // Gold equal to the price is enough: 100 gold buys a 100-price item and leaves 0. The new
        // item replaces whatever the person held in that slot.
        if (this.city.gold >= item.price) {
            this.city.gold -= item.price;
            if (this.tab == 3) {
                this.target.secondItem = itemId;
            }
            else {
                this.target.firstItem = itemId;
            }
            return true;
        }
        return false;
    }

    public final void moveUp() {
        if (this.cursor > 0) {
            --this.cursor;
        }
    }

    public final void moveDown() {
        if (this.cursor < 3) {
            ++this.cursor;
        }
    }
}
