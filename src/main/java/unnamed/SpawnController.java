package unnamed;

/**
 * 场景元素生成控制器，负责在地图上动态创建游戏对象。
 *
 * 支持两种类型的生成：
 *   type 1 - NPC（普通 NPC，创建后发送 "main" 消息）
 *   type 4 - 精灵（ActionTarget，注册到地图场景）
 * 其他类型不做处理。
 */
public class SpawnController {
    /**
     * 在指定像素坐标生成一个场景对象。
     *
     * @param type  类型（1=NPC, 4=精灵）
     * @param param 传给精灵 setFrame() 的参数（type=4 时使用）
     * @param x     像素 X 坐标
     * @param y     像素 Y 坐标
     * @param name  资源名称（NPC 资源或 sprite 路径）
     * @param extra 未使用的参数
     */
    public void spawn(int type, int param, int x, int y, String name, int extra) {
        switch (type) {
            case 1:     // NPC
                int tileX = x / 16;               // 转换为瓦片 X
                int tileY = y / 16;               // 转换为瓦片 Y

                NormalNpc npc = new NormalNpc();
                // 固定 ID 1000
                npc.setIdAndType(1000, 0);
                npc.setTilePosition(tileX, tileY);                        // 设置瓦片位置
                npc.setPixelPos(tileX * 16 + 16 / 2, (tileY + 1) * 16);   // 设置世界坐标

                // 加载 NPC 脚本（脚本自行设置精灵）
                npc.setScript(Resources.createAction("" + name, npc));
                npc.sendMessage("main");
                break;

            case 4:     // 精灵
                System.out.println("1111111111111111111");

                tileX = x / 16;
                tileY = y / 16;

                // 加载精灵和图像
                ActionTarget target = Resources.getSprite(name + ".sprite", name + ".png");
                target.moveTo(tileX * 16, tileY * 16);   // 对齐到瓦片的世界坐标
                target.setFrame(param);
                MapScene.addSprite(target);              // 注册到地图场景
                break;

            default:
                break;
        }
    }
}
