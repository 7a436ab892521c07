# The script APIs the menu tests call through the real handlers ("map" MapScene, "main" BeginMidlet).
func team
  map.appendActor(101)

func goods
  map.addGoods(0, 1, 2, false)
  map.addGoods(1, 2, 1, false)

func missions
  main.appendMission(7, "修好坦克", "去修理厂。")
  main.appendMission(8, "找人", "找到机械师。")
  main.updataMission(7, "修好坦克", "修理厂在镇子北边。")
  main.delMission(8)

func title
  main.toGameMenu()
