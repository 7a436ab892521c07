# The drill sergeant (an object of the map): once the team has its tanks, he lines it up at the
# garage door, where both heroes walk to the tanks and board them, drive a bend as a column and
# get out again. The followers wait (stopOnTeam) while he moves each of them; a team route gives
# each follower its predecessor's route one step short, after a step onto the predecessor's tile
# when the route has more than one leg.
func main
  initKSpriteX("/role/hero2.sprite", "/role/hero2.png")
  addToMap()

func touch
  faceToPlayer()
  if event.getLabel(360) == 1 goto offer
  map.say(0, "先去车库领战车吧。", -1, 0)
  goto done
offer:
  map.say(0, "我是教官。练一练上车、开车、下车？", -1, 0)
  main.toSelect("练习,不用了")
  if main.getSelect() == 1 goto done
  main.toEffect(1)
  map.downAllCar()
  map.cutTow()
  map.moveDrTKTo("town", 20, 10)
  map.stopOnTeam(true)
  map.setPlayerTo(20, 12)
  map.linkTeamPos()
  map.setActorTo(1, 21, 12)
  main.toEffect(2)
  map.setActorRoute("U2", false, 1)
  map.setActorRoute("U2", true, 0)
  map.upCar(0)
  map.upCar(1)
  if map.isUpCar(-1) goto aboard
  map.say(0, "还有人没上车！", -1, 0)
  goto back
aboard:
  map.setActorLook(1, 1)
  map.say(0, "都上车了。跟着前车开！", -1, 0)
  map.closeActorLook(1)
  map.setTeamRoute("L3D2", true)
  map.setActorAction(2, 1)
  map.say(0, "好。现在下车。", -1, 0)
  map.downCar(1)
  map.downCar(0)
back:
  map.onTeam()
  map.stopOnTeam(false)
done:
  map.setControl(true)
