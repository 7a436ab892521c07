# A new game: the first map, the hero under the player's name, then the map is shown.
func main
  map.loadMap("/map/town/town.ini")
  map.appendActor(100)
  map.setPlayerTo(14, 12)
  map.setMapShow()
  map.setControl(true)
