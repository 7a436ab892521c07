# The guard that stands in the town (an object of the map).
func main
  initKSpriteX("/role/hero2.sprite", "/role/hero2.png")
  addToMap()
