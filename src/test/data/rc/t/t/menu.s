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

func take1
  map.delGoods(0, 1, 1)

func take3
  map.delGoods(0, 1, 3)

func takePistol
  map.delGoods(1, 2, 1)

func grenade
  map.addGoods(0, 2, 1, false)

func takeGrenade
  map.delGoods(0, 2, 1)
