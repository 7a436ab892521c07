# The guide: walks a route and shows the way with the camera.
func main
  initKSpriteX("/role/hero2.sprite", "/role/hero2.png")
  addToMap()

func touch
  faceToPlayer()
  map.setNpcLook(2, 1)
  map.say(2, "要我带你看看出口吗？", -1, 0)
  map.closeNpcLook(2)
  main.toSelect("好的,不用了")
  if main.getSelect() == 1 goto done
  map.setNpcSpeed(2000, 2000, 2)
  setRoute("R2D2", true)
  map.setViewToNpc(2, true)
  map.setFocusToSite(27, 20, true)
  main.playMusic("/music/title.mid")
  main.bIsScreenVibrate(10)
  map.say(2, "出口就在东南角。", 0, 0)
  moveTo(16, 10, true, 0)
  map.setViewToPlayer(true)
done:
  map.setControl(true)
