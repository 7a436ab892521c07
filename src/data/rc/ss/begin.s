# A new game: the first map, the hero under the player's name, the map's people and things, then
# the map is shown.
func main
  map.loadMap("/map/town/town.ini")
  map.appendActor(100)
  map.setPlayerTo(14, 12)
  temp.loadMapScript("/map/town/town.s")
  map.showMapName("小镇", 40)
  map.setMapShow()
  map.setControl(true)
