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
  synopsis("坦克战记/n/n一个关于坦克与猎人的故事。/n/n在荒野中驾驶坦克，与怪物战斗，寻找失落的城镇。/n/n制作：开发组/n/n版本 1.0/n/n感谢游玩！")

func help
  synopsis("操作说明/n/n方向键：移动和选择/n确定键或5：对话、确认/n左软键：游戏菜单/n右软键：返回/n/n走到坦克旁按确定上车。坦克可以牵引另一辆坦克。/n/n人可以走的地方坦克不一定能去，反之亦然。/n/n在野外行走会遇到敌人。")

func moreGame
  more("http://wap.games.example", false)
