/*
 * Draws a zoomable, draggable world map built from a 4×3 grid of texture tiles that together form
 * one 6145×4353 image, scaled into a framed viewport inset from the screen edges. The state is a
 * zoom factor plus a pixel pan offset from the centered position. Every draw and input handler
 * recomputes the on-screen map size as fitScale() times zoom, so render, mouseScrolled, clampPan
 * and centerOnTile repeat the same arithmetic and must stay in step. In the OSRS dimension, the
 * player's block position is converted to OSRS tile coordinates and then to a 0–1 atlas fraction
 * to place a marker. The screen opens at maximum zoom, centered on the player or on a fixed
 * default tile.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class OsrsWorldMapScreen extends Screen {
    private static final int MAP_WIDTH = 6145;
    private static final int MAP_HEIGHT = 4353;
    private static final int MAP_TILE_COLUMNS = 4;
    private static final int MAP_TILE_ROWS = 3;
    /**
     * Indexed [column][row], matching the lookup in drawMapTiles.
     */
    private static final ResourceLocation[][] MAP_TILES = createMapTiles();
    /**
     * Margins in pixels between the screen edges and the map viewport; the title and status lines
     * are drawn inside these margins.
     */
    private static final int VIEW_LEFT = 12;
    private static final int VIEW_TOP = 25;
    private static final int VIEW_RIGHT = 12;
    private static final int VIEW_BOTTOM = 26;
    /**
     * Zoom 1 shows the whole map fitted to the viewport; 12 magnifies that twelvefold.
     */
    private static final double MIN_ZOOM = 1.0D;
    private static final double MAX_ZOOM = 12.0D;
    /**
     * Tile coordinates at the atlas edges; atlasU and atlasV map this range linearly onto 0–1
     * across the image, with north at the top, so a larger tile Y gives a smaller v.
     */
    private static final double WEST_TILE = 1_100.0D;
    private static final double EAST_TILE = 4_000.0D;
    private static final double NORTH_TILE = 4_100.0D;
    private static final double SOUTH_TILE = 2_300.0D;

    /**
     * Pan is an offset in screen pixels from the centered map position, kept within clampPan's
     * bounds.
     */
    private double zoom = MAX_ZOOM;
    private double panX;
    private double panY;
    private double lastDragX;
    private double lastDragY;
    private boolean dragging;

    public OsrsWorldMapScreen() {
        super(Component.translatable("screen.anotherscape.osrs_world_map"));
    }

    @Override
    protected void init() {
        super.init();
        // Runs each time the screen is initialized, including after a window resize, so zoom and
        // view are reset rather than kept.
        zoom = MAX_ZOOM;
        int focusX = 3_222;
        int focusY = 3_218;
        // Falls back to the fixed focus tile when not in the OSRS dimension or when the player's
        // tile lies outside the atlas.
        if (this.isPlayerInOsrsDimension()) {
            int playerX = OsrsMapData.osrsX((int) Math.floor(this.minecraft.player.getX()));
            int playerY = OsrsMapData.osrsY((int) Math.floor(this.minecraft.player.getZ()));
            if (isInsideAtlas(playerX, playerY)) {
                focusX = playerX;
                focusY = playerY;
            }
        }
        // centerOnTile depends on this.width and this.height, which are already set when init
        // runs.
        centerOnTile(focusX, focusY);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, this.width, this.height, 0xFF101820);

        int viewWidth = viewWidth();
        int viewHeight = viewHeight();
        // Scale from image pixels to screen pixels; at zoom 1 a 600×400 viewport gives
        // min(600/6145, 400/4353) ≈ 0.0919, so the map is drawn at about 565×400.
        float scale = fitScale() * (float) zoom;
        int mapWidth = Math.max(1, Math.round(MAP_WIDTH * scale));
        int mapHeight = Math.max(1, Math.round(MAP_HEIGHT * scale));
        int mapX = mapX(mapWidth, viewWidth);
        int mapY = mapY(mapHeight, viewHeight);

        // Paints a border two pixels wide around the viewport; the scissor then confines the tiles
        // and the marker to the viewport itself.
        graphics.fill(10, 23, this.width - VIEW_RIGHT + 2, this.height - VIEW_BOTTOM + 2, 0xFF39434A);
        graphics.enableScissor(VIEW_LEFT, VIEW_TOP, this.width - VIEW_RIGHT, this.height - VIEW_BOTTOM);
        graphics.fill(VIEW_LEFT, VIEW_TOP, this.width - VIEW_RIGHT, this.height - VIEW_BOTTOM, 0xFF1A2730);
        drawMapTiles(graphics, mapX, mapY, scale);

        boolean onOsrsMap = this.isPlayerInOsrsDimension();
        if (onOsrsMap) {
            int tileX = OsrsMapData.osrsX((int) Math.floor(this.minecraft.player.getX()));
            int tileY = OsrsMapData.osrsY((int) Math.floor(this.minecraft.player.getZ()));
            if (isInsideAtlas(tileX, tileY)) {
                // The marker position is the atlas fraction of the drawn map size, so it follows
                // both zoom and pan; it is a 15-pixel dark square with a 9-pixel red square on
                // top.
                double u = atlasU(tileX);
                double v = atlasV(tileY);
                int playerX = mapX + (int) (u * mapWidth);
                int playerY = mapY + (int) (v * mapHeight);
                graphics.fill(playerX - 7, playerY - 7, playerX + 8, playerY + 8, 0xFF17212B);
                graphics.fill(playerX - 4, playerY - 4, playerX + 5, playerY + 5, 0xFFFF3434);
            }
        }
        graphics.disableScissor();

        graphics.drawString(this.font, this.title, VIEW_LEFT, 8, 0xFFFFFFFF, true);
        // Coordinates are shown whenever the player is in the OSRS dimension, even outside the
        // atlas where no marker is drawn.
        if (onOsrsMap) {
            int tileX = OsrsMapData.osrsX((int) Math.floor(this.minecraft.player.getX()));
            int tileY = OsrsMapData.osrsY((int) Math.floor(this.minecraft.player.getZ()));
            graphics.drawString(this.font, Component.translatable("screen.anotherscape.osrs_world_map.coordinates", tileX, tileY),
                    VIEW_LEFT, this.height - 18, 0xFFE7D8A7, true);
        }
        // Zoom is shown as a percentage, so 12.0 becomes 1200.
        Component controls = Component.translatable("screen.anotherscape.osrs_world_map.controls", Math.round(zoom * 100.0D));
        graphics.drawString(this.font, controls, this.width - VIEW_RIGHT - this.font.width(controls), this.height - 18, 0xFFE7D8A7, true);

        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling outside the viewport, or with no vertical component, goes to the default
        // handling.
        if (!isInsideMap(mouseX, mouseY) || scrollY == 0.0D) {
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        float oldScale = fitScale() * (float) zoom;
        int oldWidth = Math.max(1, Math.round(MAP_WIDTH * oldScale));
        int oldHeight = Math.max(1, Math.round(MAP_HEIGHT * oldScale));
        int oldX = mapX(oldWidth, viewWidth());
        int oldY = mapY(oldHeight, viewHeight());
        // Image-pixel coordinates under the cursor before zooming; the pan is then solved by
        // inverting the mapX/mapY formula, so the same image point stays under the cursor after
        // the zoom.
        double mapU = (mouseX - oldX) / oldScale;
        double mapV = (mouseY - oldY) / oldScale;

        // Each scroll step multiplies zoom by 1.2 (one step up from 1.0 gives 1.2, one step down
        // divides by 1.2), clamped to 1–12.
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * Math.pow(1.2D, scrollY)));
        float newScale = fitScale() * (float) zoom;
        int newWidth = Math.max(1, Math.round(MAP_WIDTH * newScale));
        int newHeight = Math.max(1, Math.round(MAP_HEIGHT * newScale));
        panX = mouseX - mapU * newScale - VIEW_LEFT - (viewWidth() - newWidth) / 2.0D;
        panY = mouseY - mapV * newScale - VIEW_TOP - (viewHeight() - newHeight) / 2.0D;
        // Near the map edges, clamping can move the anchored point away from the cursor.
        clampPan(newWidth, newHeight);
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only a left press inside the viewport starts a drag; the start point is stored because
        // dragging uses this screen's own previous position, not the event's delta.
        if (button == 0 && isInsideMap(mouseX, mouseY)) {
            dragging = true;
            lastDragX = mouseX;
            lastDragY = mouseY;
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (dragging && button == 0) {
            panX += mouseX - lastDragX;
            panY += mouseY - lastDragY;
            lastDragX = mouseX;
            lastDragY = mouseY;
            // The no-argument overload recomputes the map size from the current zoom before
            // clamping.
            clampPan();
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0 && dragging) {
            dragging = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public void removed() {
        // Clears the drag flag so a press that was never released while the screen was open does
        // not count as a drag later.
        dragging = false;
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the map is open.
        return false;
    }

    private float fitScale() {
        // The largest scale that fits the whole image inside the viewport while keeping its aspect
        // ratio; zoom multiplies this.
        return Math.min(viewWidth() / (float) MAP_WIDTH, viewHeight() / (float) MAP_HEIGHT);
    }

    private int viewWidth() {
        // At least 1, so fitScale never divides using a zero or negative size on a very small
        // window.
        return Math.max(1, this.width - VIEW_LEFT - VIEW_RIGHT);
    }

    private int viewHeight() {
        return Math.max(1, this.height - VIEW_TOP - VIEW_BOTTOM);
    }

    private int mapX(int mapWidth, int viewWidth) {
        // Centers the map in the viewport, then shifts it by the rounded pan; the integer division
        // can drop half a pixel.
        return VIEW_LEFT + (viewWidth - mapWidth) / 2 + (int) Math.round(panX);
    }

    private int mapY(int mapHeight, int viewHeight) {
        return VIEW_TOP + (viewHeight - mapHeight) / 2 + (int) Math.round(panY);
    }

    private boolean isInsideMap(double mouseX, double mouseY) {
        return mouseX >= VIEW_LEFT && mouseX < this.width - VIEW_RIGHT && mouseY >= VIEW_TOP && mouseY < this.height - VIEW_BOTTOM;
    }

    private void clampPan() {
        float scale = fitScale() * (float) zoom;
        clampPan(Math.max(1, Math.round(MAP_WIDTH * scale)), Math.max(1, Math.round(MAP_HEIGHT * scale)));
    }

    private void clampPan(int mapWidth, int mapHeight) {
        // Pan may move the map by at most half its overflow in each direction, so the viewport
        // never shows past an edge; when the map is smaller than the view, the bound is 0 and the
        // map stays centered. For example, a 1000-pixel map in a 600-pixel view allows panX from
        // -200 to 200.
        double maxX = Math.max(0.0D, (mapWidth - viewWidth()) / 2.0D);
        double maxY = Math.max(0.0D, (mapHeight - viewHeight()) / 2.0D);
        panX = Math.max(-maxX, Math.min(maxX, panX));
        panY = Math.max(-maxY, Math.min(maxY, panY));
    }

    private void centerOnTile(int tileX, int tileY) {
        float scale = fitScale() * (float) zoom;
        int mapWidth = Math.max(1, Math.round(MAP_WIDTH * scale));
        int mapHeight = Math.max(1, Math.round(MAP_HEIGHT * scale));
        // Shifts the map so the tile's atlas fraction sits at the viewport center; u = 0.75 on a
        // 2000-pixel-wide map gives panX = -500, which clamping may then limit.
        panX = (0.5D - atlasU(tileX)) * mapWidth;
        panY = (0.5D - atlasV(tileY)) * mapHeight;
        clampPan(mapWidth, mapHeight);
    }

    private boolean isPlayerInOsrsDimension() {
        // The player and level are null-checked here so callers can then read minecraft.player's
        // position.
        return this.minecraft != null && this.minecraft.player != null && this.minecraft.level != null
                && this.minecraft.level.dimension().equals(OsrsMapDimension.OSRS_LEVEL);
    }

    private static boolean isInsideAtlas(int tileX, int tileY) {
        double u = atlasU(tileX);
        double v = atlasV(tileY);
        // The bounds are inclusive, so a tile exactly on WEST_TILE or EAST_TILE counts as inside.
        return u >= 0.0D && u <= 1.0D && v >= 0.0D && v <= 1.0D;
    }

    private static double atlasU(int tileX) {
        // Tile X 2550 gives (2550 − 1100) / 2900 = 0.5, the horizontal middle.
        return (tileX - WEST_TILE) / (EAST_TILE - WEST_TILE);
    }

    private static double atlasV(int tileY) {
        // Inverted so north is at the top: tile Y 4100 gives 0 and 2300 gives 1.
        return (NORTH_TILE - tileY) / (NORTH_TILE - SOUTH_TILE);
    }

    private void drawMapTiles(GuiGraphics graphics, int mapX, int mapY, float scale) {
        int viewRight = this.width - VIEW_RIGHT;
        int viewBottom = this.height - VIEW_BOTTOM;
        // Source offsets accumulate tile sizes, and each destination edge is rounded from that
        // cumulative offset, so neighboring tiles share the same rounded edge and leave no gaps or
        // overlaps.
        for (int row = 0, sourceY = 0; row < MAP_TILE_ROWS; sourceY += tileSize(MAP_HEIGHT, MAP_TILE_ROWS, row), row++) {
            int tileHeight = tileSize(MAP_HEIGHT, MAP_TILE_ROWS, row);
            int destTop = mapY + Math.round(sourceY * scale);
            int destBottom = mapY + Math.round((sourceY + tileHeight) * scale);
            for (int column = 0, sourceX = 0; column < MAP_TILE_COLUMNS; sourceX += tileSize(MAP_WIDTH, MAP_TILE_COLUMNS, column), column++) {
                int tileWidth = tileSize(MAP_WIDTH, MAP_TILE_COLUMNS, column);
                int destLeft = mapX + Math.round(sourceX * scale);
                int destRight = mapX + Math.round((sourceX + tileWidth) * scale);
                // Tiles wholly outside the viewport are skipped; the scissor trims the partly
                // visible ones.
                if (destRight <= VIEW_LEFT || destLeft >= viewRight || destBottom <= VIEW_TOP || destTop >= viewBottom) continue;
                // Stretches the whole tile texture, whose declared size equals the sampled region,
                // into the destination rectangle.
                graphics.blit(MAP_TILES[column][row], destLeft, destTop, destRight - destLeft, destBottom - destTop,
                        0.0F, 0.0F, tileWidth, tileHeight, tileWidth, tileHeight);
            }
        }
    }

    private static int tileSize(int total, int parts, int index) {
        // Spreads the remainder over the first parts: 6145 across 4 gives 1537, 1536, 1536, 1536,
        // and 4353 across 3 gives 1451 each.
        int base = total / parts;
        int remainder = total % parts;
        return base + (index < remainder ? 1 : 0);
    }

    private static ResourceLocation[][] createMapTiles() {
        ResourceLocation[][] tiles = new ResourceLocation[MAP_TILE_COLUMNS][MAP_TILE_ROWS];
        for (int column = 0; column < MAP_TILE_COLUMNS; column++) {
            for (int row = 0; row < MAP_TILE_ROWS; row++) {
                // Creates one texture per column and row, named osrs_world_map_<column>_<row>.png.
                tiles[column][row] = ResourceLocation.fromNamespaceAndPath("anotherscape",
                        "textures/gui/osrs_world_map_tiles/osrs_world_map_" + column + "_" + row + ".png");
            }
        }
        return tiles;
    }
}
