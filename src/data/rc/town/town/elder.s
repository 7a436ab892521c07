# The elder: talks, offers a choice, sells a map for money and gives a mission.
func main
  initKSpriteX("/role/hero2.sprite", "/role/hero2.png")
  addToMap()

func touch
  faceToPlayer()
  map.say(1, "你好，#。欢迎来到小镇。", 0, 0)
  if event.getLabel(1) == 1 goto thanks
  main.toSelect("打听消息,买地图(50),没事")
  choice = main.getSelect()
  if choice == 0 goto news
  if choice == 1 goto buy
  map.say(1, "那就慢走。", -1, 0)
  goto done
news:
  temp.toSubScript("/map/town/news.s")
  goto done
buy:
  if main.getMoneyNum() < 50 goto poor
  main.minusMoney(50)
  main.appendMission(1, "西边的田野", "地图上说，镇子西边有一片田野。")
  map.say(1, "拿好地图。", 2, 0)
  goto done
poor:
  main.adviceAt(0, "钱不够。", 60)
  goto done
thanks:
  main.updataMission(1, "西边的田野", "你已经找到了宝箱，再去田野看看吧。")
  map.say(1, "你找到宝箱了？真了不起。", 2, 0)
done:
  map.setControl(true)
