# The west edge of the wild: back to the town.
func main
  map.loadMap("/map/town/town.ini")
  map.setPlayerTo(27, 12)
  map.linkTeamPos()
  map.setMapShow()
  map.setControl(true)
