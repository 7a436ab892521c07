# Title menu: items, the indices each one is registered at, and the pages it opens.
func init
  addFengMian("/ui/title.png")
  getSelectNum(7)
  addSelectString("新游戏", "读取进度", "音乐设置", "关于", "帮助", "更多游戏", "退出游戏")
  addAnyStart("按任意键开始")
  registerNewGame(0)
  registerReadMS(1)
  registerVolume(2)
  registerTeach(99)
  registerAbout(3)
  registerHelp(4)
  registerMore(5)
  registerExite(6)
  menuHelp("方向键移动，确定键对话。左软键打开菜单。")
  endGame("http://wap.games.example", false)
  initEnd()

func About
  synopsis("关于/n/n一个关于坦克与猎人的故事。/n/n大破坏之后，荒野上到处是失控的机器和怪物。城镇之间的道路早已断绝，只有驾驶坦克的猎人还敢穿越荒原。/n/n你是小镇上一个年轻的猎人。某天，镇长交给你一辆旧坦克，请你去寻找失落的城镇，把消息带回来。/n/n一路上你会遇到新的伙伴，找到更多的坦克，也会遇到越来越强的敌人。/n/n修理坦克、购买装备、打开宝箱，让队伍变得更强。/n/n人物/n猎人：故事的主角，会驾驶坦克。/n机械师：能修理坦克，也能上车作战。/n/n坦克/n每辆坦克有主炮、副炮和装甲，装备越好越强。坦克可以牵引另一辆坦克一起前进。/n/n地图/n城镇里有商店、旅馆和修理厂。荒野中随时会遇到敌人。有些地方只有步行才能进入，有些地方只有坦克才能通过。/n/n战斗/n轮到你的队员时，可以攻击、使用技能、使用道具或者逃跑。战斗胜利可以得到经验和金钱，经验足够时等级提升。/n/n存档/n在游戏菜单里可以随时存档，标题画面读取进度。/n/n制作：开发组/n版本 1.0/n/n感谢游玩！")

func help
  synopsis("操作说明/n/n方向键：移动和选择/n确定键或5：对话、确认/n左软键：游戏菜单/n右软键：返回/n/n走到坦克旁按确定上车。坦克可以牵引另一辆坦克。/n/n人可以走的地方坦克不一定能去，反之亦然。/n/n在野外行走会遇到敌人。")

func moreGame
  more("http://wap.games.example", false)
