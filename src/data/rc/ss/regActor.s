# Registers the heroes and tanks the game can put in the team:
# regActor(code, battle image, battle sprite, map image, map sprite, index), the same for tanks.
func main
  regActorTotal(2)
  regActor(100, "/battle/role/hero.png", "/battle/role/hero.sprite", "/role/hero.png", "/role/hero.sprite", 0)
  regActor(101, "/battle/role/hero2.png", "/battle/role/hero2.sprite", "/role/hero2.png", "/role/hero2.sprite", 1)
  regTkActorTotal(2)
  regTkActor(120, "/battle/role/tank.png", "/battle/role/tank.sprite", "/role/tank.png", "/role/tank.sprite", 0)
  regTkActor(121, "/battle/role/tank2.png", "/battle/role/tank2.sprite", "/role/tank2.png", "/role/tank2.sprite", 1)
