# A veteran who spars with the team: a scripted battle against his two dogs (enemy 1) that cannot
# be fled and may be lost (type 0: the team comes back to the map); the script goes on by isWin.
# enterBattleBy(enemy, ..., count, retreat, board, background, boss, type): retreat lets the team
# flee, board lets it get in and out of tanks, boss 1 fights exactly the enemies listed (0: one to
# all of them at random), type 1 ends the game when the battle is lost.
func main
  initKSpriteX("/role/hero2.sprite", "/role/hero2.png")
  addToMap()

func touch
  faceToPlayer()
  map.say(0, "老兵：想试试身手吗？打赢我的两条猎犬，有奖励。", -1, 0)
  main.toSelect("切磋,算了")
  if main.getSelect() == 1 goto bye
  main.enterBattleBy(1, 1, 2, false, true, 1, 1, 0)
  if main.isWin() goto won
  map.say(0, "老兵：还差得远呢，回去好好练练。", -1, 0)
  map.setControl(true)
  end
won:
  map.say(0, "老兵：好身手！这些拿去吧。", -1, 0)
  main.addMoney(100)
  map.addGoods(0, 1, 2, true)
  map.setControl(true)
  end
bye:
  map.say(0, "老兵：随时欢迎。", -1, 0)
  map.setControl(true)
