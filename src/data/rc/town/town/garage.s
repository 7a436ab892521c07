# The garage owner (an object of the map, east of the street). The first visit gives the team two
# tanks, which drive out of the garage over the rough ground (tanks only), and his mechanic joins.
# Later visits: tanks left behind are brought back to the garage door (getMoveTKCost: 200 a tank),
# or the towed tanks are cut loose where they stand.
func main
  initKSpriteX("/role/hero2.sprite", "/role/hero2.png")
  addToMap()

func touch
  faceToPlayer()
  if event.getLabel(360) == 1 goto service
  event.setLabel(360, 1)
  map.say(0, "新来的猎人？车库里这两辆战车送给你们了。", -1, 0)
  map.appendTkActor(120, 20, 7)
  map.appendTkActor(121, 21, 7)
  map.setTKRoute("D3", false, 120)
  map.setTKRoute("D3", true, 121)
  map.appendActor(101)
  map.say(101, "我是机械师，以后跟着你，战车交给我！", 1, 0)
  map.say(0, "站到战车上按1键上车，再按1键下车。坏了的战车可以拖着走。", -1, 0)
  goto done
service:
  main.toSelect("把战车开回来,断开牵引,没事")
  n = main.getSelect()
  if n == 1 goto cut
  if n == 2 goto done
  cost = map.getMoveTKCost()
  if cost == 0 goto none
  text = "每辆200元，一共" + cost
  text = text + "元。"
  map.say(0, text, -1, 0)
  main.toSelect("开回来,算了")
  if main.getSelect() == 1 goto done
  if main.getMoneyNum() < cost goto poor
  main.minusMoney(cost)
  map.moveTKTo("town", 20, 10)
  map.say(0, "战车都停在车库门口了。", -1, 0)
  goto done
none:
  map.say(0, "你的战车都跟着你呢。", -1, 0)
  goto done
poor:
  main.adviceAt(0, "钱不够。", 60)
  goto done
cut:
  map.cutTow()
  map.say(0, "拖着的战车放在这儿了。", -1, 0)
done:
  map.setControl(true)
