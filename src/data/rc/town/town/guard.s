# The guard at the town's gate (an object of the map): buys the chest's pistol.
func main
  initKSpriteX("/role/hero2.sprite", "/role/hero2.png")
  addToMap()

func touch
  faceToPlayer()
  if map.getGoodsNum(1, 2) > 0 goto trade
  map.say(0, "站住！这里是小镇的大门。", -1, 0)
  goto done
trade:
  map.say(0, "好枪！卖给我吧，给你150。", -1, 0)
  map.delGoods(1, 2, 1)
  main.addMoney(150)
  main.delMission(1)
  main.toBlack(false)
  map.hideNpc(0, 2, true)
  map.say(0, "向导已经回家了。", -1, 0)
  map.delNpc(0, 2)
done:
  map.setControl(true)
