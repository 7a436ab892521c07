# The doctor (an object of the map, by the house): heals the team (getCostMoney(1)), revives the
# fallen on foot, all of them or the one in the lead (100 for each one brought back), and repairs
# the tanks in the team (getCostMoney(0)). He says the price first and takes exactly that.
func main
  initKSpriteX("/role/hero2.sprite", "/role/hero2.png")
  addToMap()

func touch
  faceToPlayer()
  map.say(0, "我是镇上的医生，也会修战车。", -1, 0)
  main.toSelect("治疗,复活,修理战车,没事")
  n = main.getSelect()
  if n == 0 goto heal
  if n == 1 goto revive
  if n == 2 goto repair
  goto done
heal:
  cost = main.getCostMoney(1)
  if cost == 0 goto fine
  text = main.getTeamNum()
  text = "你们" + text
  text = text + "人，治疗要"
  text = text + cost
  text = text + "元。"
  goto offer
repair:
  if main.isDriveTK() == 0 goto notank
  cost = main.getCostMoney(0)
  if cost == 0 goto fine
  text = "修理战车要" + cost
  text = text + "元。"
offer:
  map.say(0, text, -1, 0)
  main.toSelect("付钱,算了")
  if main.getSelect() == 1 goto done
  if main.getMoneyNum() < cost goto poor
  main.minusMoney(cost)
  if n == 2 goto fix
  main.operateHP(0, 1)
  map.say(0, "好了，大家都恢复了。", -1, 0)
  goto done
fix:
  main.repairAllTK()
  map.say(0, "战车修好了。", -1, 0)
  goto done
revive:
  dead = main.getTeamDeadNum()
  if dead == 0 goto fine
  map.say(0, "复活一人100元。", -1, 0)
  main.toSelect("全部复活,只救领头的,算了")
  k = main.getSelect()
  if k == 2 goto done
  cost = 100
  if k == 1 goto priced
  cost = 0
  i = 0
price:
  if i == dead goto priced
  cost = cost + 100
  i = i + 1
  goto price
priced:
  if main.getMoneyNum() < cost goto poor
  if k == 1 goto leader
  main.reLivePlayer()
  goto charge
leader:
  if map.isUpCar(0) goto charge
  main.reLiveSinglePlayer(0)
charge:
  left = main.getTeamDeadNum()
  if dead == left goto nobody
pay:
  if dead == left goto revived
  main.minusMoney(100)
  dead = dead - 1
  goto pay
revived:
  map.say(0, "救回来了。", -1, 0)
  goto done
nobody:
  map.say(0, "没有要救的人。", -1, 0)
  goto done
notank:
  map.say(0, "你们没开战车来。", -1, 0)
  goto done
fine:
  map.say(0, "你们好好的，不用看。", -1, 0)
  goto done
poor:
  main.adviceAt(0, "钱不够。", 60)
done:
  map.setControl(true)
